/*
 * Exercises the move, rotate, scale and coordinate-system tools on a unit square at the origin,
 * seen from straight above its centre. setUp makes a fresh one-square scene current, binds a
 * CEModelUI's tool dispatcher to a top-down C3DContext and selects the square. Tests then either
 * write values into a tool's coordinates row or replay a press, drag and release through drag, and
 * check the square's vertex array. Several tests undo through the workbench operation history and
 * compare the result with the starting vertices. Tests that change the current reference system
 * set it back to null before they end.
 */
package com.talmetra.ceui.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cemodel.ReferenceSystem;
import com.talmetra.cemodel.ReferenceSystemProvider;
import com.talmetra.ceui.AddUpdateObjectSetDialog;
import com.talmetra.ceui.CEModelUI;
import com.talmetra.ceui.commands.TestScenes;
import com.talmetra.ceui.tools.handles.CurveRotateHandle;

import java.util.Arrays;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.ITarget;
import org.corebounce.ui.hid.ITargetToolDispatcher.ToolAction;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Moving, rotating and scaling the selected shape by values typed into the tools' coordinate rows. */
class TransformToolsTest {
	CEGeometry square;
	CEModel model;
	ToolDispatcher td;
	C3DContext ctx;

	@BeforeEach
	void setUp() {
		// The square spans (0,0,0) to (1,0,1), so its centre (0.5, 0, 0.5) is where topView aims
		// the camera.
		square = ToolScenes.square(null, 0, 0);
		model = ToolScenes.scene(square);
		CEModelProvider.getDefault().setCurrentModel(model);
		td = new CEModelUI(model, false).getToolDispatcher();
		td.setC3DContext(ctx = ToolScenes.topView(model, 0.5f, 0.5f));
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(List.of(square)));
	}

	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	/**
	 * Returns the first row of either coordinates type, in the order getToolOptions lists them; a
	 * tool without one fails the test.
	 */
	static IToolOptionRow coordinates(CEAbstractTransformTool tool) {
		for (IToolOptionRow row : tool.getToolOptions())
			if (row.getType() == IToolOptionRow.Type.COORDINATES || row.getType() == IToolOptionRow.Type.COORDINATES_WITH_LINK)
				return row;
		throw new AssertionError("no coordinates row");
	}

	float[] vertices() {
		// x, y, z of the four corners in order: twelve floats for the square.
		return square.getVertexAttr()[0];
	}

	static void assertVertices(float[] expected, float[] actual) {
		// The lengths are compared first so the loop cannot index past actual; the message shows
		// the whole array.
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], actual[i], 1e-4f, "coordinate " + i + " of " + Arrays.toString(actual));
	}

	@Test
	void moveTranslatesTheSelectedShapeAndUndoRestoresIt() throws Exception {
		MoveTool move = new MoveTool();
		td.setTool(move);
		// Translating by (2, 0, 3) adds it to every corner: (0,0,0) becomes (2,0,3) and (1,0,0)
		// becomes (3,0,3).
		coordinates(move).setValue(new float[] { 2, 0, 3 });

		assertVertices(new float[] { 2, 0, 3, 3, 0, 3, 3, 0, 4, 2, 0, 4 }, vertices());
		// the row shows no pending translation after the move was applied
		assertArrayEquals(new float[] { 0, 0, 0 }, (float[]) coordinates(move).getValue());

		// A single undo restores all four corners, so the move was recorded as one operation.
		WorkbenchUtilities.getOperationHistory().undo(model, null, null);
		assertVertices(new float[] { 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1 }, vertices());
	}

	/** Presses at from (over a handle of the tool), drags to (by) from it in steps and releases there. */
	void drag(UIVector from, UIVector by) {
		// One options object serves the whole gesture; a Move at from comes before Begin, as a
		// pointer hovers before pressing.
		ITarget.ToolOptions o = new ITarget.ToolOptions();
		td.dispatch(ToolAction.Move, from, o);
		td.dispatch(ToolAction.Begin, from, o);
		// Four Drag steps at quarter offsets: with by = (40, 30) they land at from plus (10, 7.5),
		// (20, 15), (30, 22.5) and (40, 30); End repeats the last point.
		for (int i = 1; i <= 4; i++)
			td.dispatch(ToolAction.Drag, from.add(by.mul(i / 4f)), o);
		td.dispatch(ToolAction.End, from.add(by), o);
	}

	@Test
	void draggingTheMoveHandlesMovesTheShapeEachInOneUndoStep() throws Exception {
		td.setTool(new MoveTool());
		// looking down, the x axis runs to the right on screen; the free handle sits at the centre
		UIVector centre = ctx.mapToViewport(new Vector3Df(0.5f, 0, 0.5f)).getScreenPos();
		float[] start = vertices().clone();

		// Pressing 50 pixels right of the centre hits an axis handle: x must grow while z of the
		// first corner stays 0 despite the 30-pixel vertical drag.
		drag(centre.add(new UIVector(50, 0)), new UIVector(40, 30));
		assertTrue(vertices()[0] > 0.5f && vertices()[2] == 0, "moved along x only: " + Arrays.toString(vertices()));
		WorkbenchUtilities.getOperationHistory().undo(model, null, null);
		assertVertices(start, vertices());

		// Pressing on the centre itself takes the free handle, so both x and z change.
		drag(centre, new UIVector(40, 30));
		assertTrue(vertices()[0] > 0.5f && Math.abs(vertices()[2]) > 0.5f, "moved freely: " + Arrays.toString(vertices()));
		WorkbenchUtilities.getOperationHistory().undo(model, null, null);
		assertVertices(start, vertices());
	}

	@Test
	void draggingTheCoordinateSystemHandlePlacesASystemThereInOneUndoStep() throws Exception {
		// Starts from the world system, whose handle the drag below presses on.
		ReferenceSystemProvider.setCurrentReferenceSystem(null);
		td.setTool(new ToolCSCombinedTool());
		// the world system's handle sits at the render origin
		drag(ctx.mapToViewport(new Vector3Df()).getScreenPos(), new UIVector(40, 0));
		ReferenceSystem placed = ReferenceSystemProvider.getCurrentReferenceSystem();
		assertTrue(placed.getOrigin().x() > 0.5f, "moved along x: " + placed.getOrigin());

		WorkbenchUtilities.getOperationHistory().undo(model, null, null);
		// Undo returns the very world-system instance, so placing the system was one undoable
		// step.
		assertSame(ReferenceSystemProvider.getWorldReferenceSystem(), ReferenceSystemProvider.getCurrentReferenceSystem());
	}

	@Test
	void theWorldSystemSavedUnderANameIsChosenByThatName() {
		ReferenceSystemProvider.setCurrentReferenceSystem(null);
		ToolCSCombinedTool tool = new ToolCSCombinedTool();
		td.setTool(tool);
		IToolOptionRow row = tool.getToolOptions().stream().filter(r -> r instanceof CRSSetToolOptionsRow).findFirst().get();
		// Makes the add/update dialog answer with its add/update button code and the name "site"
		// when the row's extra action runs below.
		TestScenes.answer(AddUpdateObjectSetDialog.ADD_UPDATE_BUTTON_CODE, "site");
		((SelectionListener) row.getExtraAction()).widgetSelected(null);

		assertEquals("site", row.getValue());
		assertSame(model.getCRSSet().getObjectSet("site").getCRS(), ReferenceSystemProvider.getCurrentReferenceSystem());
		ReferenceSystemProvider.setCurrentReferenceSystem(null);
	}

	@Test
	void rotateTurnsTheShapeAboutItsCentre() {
		RotateTool rotate = new RotateTool();
		td.setTool(rotate);
		// Angles are per axis in degrees: 90 about y only.
		coordinates(rotate).setValue(new float[] { 0, 90, 0 });

		// a quarter turn about y through (0.5, 0, 0.5): each corner takes the place of the next
		assertVertices(new float[] { 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1 }, vertices());
	}

	@Test
	void movingInTheObjectSystemFollowsTheTurnedShapeAlsoAfterRepositioning() {
		RotateTool rotate = new RotateTool();
		td.setTool(rotate);
		coordinates(rotate).setValue(new float[] { 0, 90, 0 });
		// the tool comes before the viewport's events, as in the workbench
		td.setC3DContext(null);
		MoveTool move = new MoveTool();
		td.setTool(move);
		td.setC3DContext(ctx);
		move.getToolOptions().get(0).setValue("Object");
		// Moving 1 along the object's x shifts every corner by (0, 0, -1): the turned corner
		// (0,0,1) becomes (0,0,0).
		coordinates(move).setValue(new float[] { 1, 0, 0 });

		// the object's x axis runs along its first edge, turned from +x to -z
		assertVertices(new float[] { 0, 0, 0, 0, 0, -1, 1, 0, -1, 1, 0, 0 }, vertices());

		// a system placed with "Adjust position and orientation" keeps those axes
		move.getToolOptions().get(1).setToggleValue(true);
		// With row 1 on, dragging from the turned square's centre (0.5, 0, -0.5) places a new
		// current system instead of moving the shape.
		drag(ctx.mapToViewport(new Vector3Df(0.5f, 0, -0.5f)).getScreenPos(), new UIVector(40, 0));
		move.getToolOptions().get(1).setToggleValue(false);
		assertNotSame(ReferenceSystemProvider.getObjectReferenceSystem(), ReferenceSystemProvider.getCurrentReferenceSystem());
		coordinates(move).setValue(new float[] { 1, 0, 0 });
		ReferenceSystemProvider.setCurrentReferenceSystem(null);

		// The second move again shifts by (0, 0, -1), so the placed system kept the object's
		// turned x axis.
		assertVertices(new float[] { 0, 0, -1, 0, 0, -2, 1, 0, -2, 1, 0, -1 }, vertices());
	}

	@Test
	void scaleTakesPercentagesPerAxisAboutTheCentre() {
		ScaleTool scale = new ScaleTool();
		td.setTool(scale);
		// 200 doubles x, 100 keeps y, 50 halves z, each about the centre 0.5: x 0 becomes 0.5 + 2
		// * (0 - 0.5) = -0.5 and z 0 becomes 0.5 + 0.5 * (0 - 0.5) = 0.25.
		coordinates(scale).setValue(new float[] { 200, 100, 50 });

		assertVertices(new float[] { -0.5f, 0, 0.25f, 1.5f, 0, 0.25f, 1.5f, 0, 0.75f, -0.5f, 0, 0.75f }, vertices());
	}

	@Test
	void scalingIndividuallyScalesEachShapeAboutItsOwnCentre() {
		CEGeometry other = ToolScenes.square(null, 5, 0);
		// square is reassigned so vertices() reads the square of the new two-shape scene.
		model = ToolScenes.scene(square = ToolScenes.square(null, 0, 0), other);
		CEModelProvider.getDefault().setCurrentModel(model);
		td = new CEModelUI(model, false).getToolDispatcher();
		td.setC3DContext(ToolScenes.topView(model, 3, 0.5f));
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(List.of(square, other)));
		ScaleTool scale = new ScaleTool();
		td.setTool(scale);
		// Row 2 is the toggle that makes each shape scale about its own centre.
		scale.getToolOptions().get(2).setToggleValue(true);
		coordinates(scale).setValue(new float[] { 200, 100, 200 });

		assertVertices(new float[] { -0.5f, 0, -0.5f, 1.5f, 0, -0.5f, 1.5f, 0, 1.5f, -0.5f, 0, 1.5f }, vertices());
		// The other square spans x 5..6 with centre 5.5; doubling moves its first x to 5.5 + 2 *
		// (5 - 5.5) = 4.5.
		assertEquals(4.5f, other.getVertexAttr()[0][0], 1e-4f);
	}

	@Test
	void nothingSelectedMovesNothingAndAWrongNumberOfValuesIsRejected() {
		MoveTool move = new MoveTool();
		td.setTool(move);
		// The selection is emptied after the tool is set, so the values below arrive with nothing
		// selected.
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(List.of()));

		coordinates(move).setValue(new float[] { 2, 0, 3 });
		assertVertices(new float[] { 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1 }, vertices());

		model.getSelectionProvider().setSelection(new LeadStructuredSelection(List.of(square)));
		// A two-value array for the three-axis row throws IllegalArgumentException, and the check
		// below shows nothing moved.
		assertThrows(IllegalArgumentException.class, () -> coordinates(move).setValue(new float[] { 2, 0 }));
		assertVertices(new float[] { 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1 }, vertices());
	}

	@Test
	void theOKeyInTheViewportTogglesAdjustPositionAndOrientation() {
		MoveTool move = new MoveTool();
		td.setTool(move);
		Shell shell = new Shell(Display.getDefault());
		try {
			// A real viewport widget bound to the dispatcher receives the key event sent directly
			// below.
			C3DOnscreen onscreen = new C3DOnscreen(shell, SWT.NONE, null);
			onscreen.setToolDispatcher(td);
			Event key = new Event();
			key.keyCode = 'o';
			onscreen.notifyListeners(SWT.KeyDown, key);
			IToolOptionRow adjust = move.getToolOptions().get(1);
			assertTrue(adjust.getToggleValue(), adjust.getLabel());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void draggingInAdjustPositionModeLeavesTheShapeWhereItIs() {
		// the tool comes before the viewport's events, as in the workbench
		td.setC3DContext(null);
		MoveTool move = new MoveTool();
		td.setTool(move);
		td.setC3DContext(ctx);
		// Row 1 is the adjust position and orientation toggle.
		move.getToolOptions().get(1).setToggleValue(true);
		float[] start = vertices().clone();

		// The drag starts over the square's centre; with adjust mode on, the vertices must stay at
		// their start.
		drag(ctx.mapToViewport(new Vector3Df(0.5f, 0, 0.5f)).getScreenPos(), new UIVector(40, 0));
		assertVertices(start, vertices());
	}

	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	void pressingACurveHandleWithoutDraggingKeepsTheCurveAsItIsNow() {
		CEGraphLayer layer = new CEGraphLayer();
		model.addLayer(layer);
		CEGraphNode n0 = node(0), n1 = node(10);
		CEGraphEdge edge = new CEGraphEdge(model, n0, n1) {
			@Override public CEGraphEdge copy() { return null; }
			@Override public IDerivable[] getDerivables(boolean create) { return new IDerivable[0]; }
			@Override public void setDerivables(IDerivable[] derivables) {}
		};
		layer.modify(List.of(n0, n1, edge), null, false);
		CurveRotateHandle handle = new CurveRotateHandle(new GraphUtilities.DirectedEdge(edge, true));
		// the curve is changed elsewhere after the handle was built
		Vector3Df turned = new Vector3Df(0, 0, 0.5f);
		// The curve handle changes after the handle object was built; a press and release without
		// drag must keep this newer value.
		edge.setCurveHandleFree(turned, true);

		// (3, 0, 0) lies on the straight segment from n0 at x 0 to n1 at x 10.
		UIVector at = ctx.mapToViewport(new Vector3Df(3, 0, 0)).getScreenPos();
		handle.begin(ctx, td, at);
		handle.end(ctx, td, at);
		assertEquals(turned, edge.getCurveHandle(null, true));
	}

	@SuppressWarnings("rawtypes")
	CEGraphNode node(float x) {
		// A node at (x, 0, 0) with no derivables; copy returns null.
		return new CEGraphNode(model, new float[] { x, 0, 0 }) {
			@Override public CEGraphNode copy() { return null; }
			@Override public IDerivable[] getDerivables(boolean create) { return new IDerivable[0]; }
			@Override public void setDerivables(IDerivable[] derivables) {}
		};
	}
}
