/*
 * Tests geometry and graph algorithms through their commands and wizard page. It covers aligning a
 * lot to a plane with undo, an align run with no targets, continuous street selection limited by
 * an angle, curve auto smoothing, and the align page's function combo. Each scene is made the
 * current model by TestScenes, and tearDown clears the current model so no test sees another
 * test's scene. Node and Edge are minimal graph classes without derivables, so a graph layer can
 * be built directly from coordinates.
 */
package com.talmetra.ceui.algos;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphEdge.CurveHandleState;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.commands.AlignCommands;
import com.talmetra.ceui.commands.SetCurveCommand;
import com.talmetra.ceui.commands.TestScenes;
import com.talmetra.ceui.algos.selection.SelectContinuousGraphAttributes;
import com.talmetra.ceui.commands.selection.SelectContinuousGraphCommand;

import com.talmetra.ceui.wizards.CEAlgoWizardPage;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.IHeightmapAlignable.EAlignFunction;
import org.corebounce.operations.OperationManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AlgorithmsTest {
	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	/**
	 * The vertices come back as x,y,z triples, so index 3k+1 holds the height of vertex k. The
	 * tests read v[1], v[4] and v[7] as the heights of the three vertices.
	 */
	static float[] vertices(CEGeometry shape) {
		float[] v = new float[shape.getVertexCount() * 3];
		shape.copyVertices(v, 0);
		return v;
	}

	@Test
	void alignShapesToPlaneIsUndoable() throws Exception {
		// The lot has the vertices (0,5,0), (10,7,0) and (10,3,10), joined into one triangle
		// 0,1,2, so its heights are 5, 7 and 3.
		CEModel model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"),
				"shape " + java.util.UUID.randomUUID() + " lot 0,5,0,10,7,0,10,3,10 3 0,1,2");
		CEGeometry lot = (CEGeometry) model.getLayers().get(0).getLayerObjects().get(0);
		AlignCommands.AlignShapesCommand command = new AlignCommands.AlignShapesCommand();
		// The command is enabled only once a shape is selected.
		assertFalse(command.isEnabled(), "nothing selected");
		model.getSelectionProvider().setSelection(new StructuredSelection(lot));
		assertTrue(command.isEnabled());

		ShapeAlignAttributes attributes = new ShapeAlignAttributes();
		attributes.OFFSET = 1;
		attributes.ALIGN_FUNCTION = EAlignFunction.PROJECT_ALL;
		command.execute(model, null, null, attributes);
		float[] v = vertices(lot);
		// PROJECT_ALL with OFFSET 1 puts every vertex at height 1, however high it was before.
		assertArrayEquals(new float[] { 1, 1, 1 }, new float[] { v[1], v[4], v[7] });

		OperationManager.getHistory().undo(model, null, null);
		v = vertices(lot);
		assertArrayEquals(new float[] { 5, 7, 3 }, new float[] { v[1], v[4], v[7] });

		attributes.ALIGN_FUNCTION = EAlignFunction.TRANSLATE_TO_MIN;
		attributes.OFFSET = 0;
		command.execute(model, null, null, attributes);
		v = vertices(lot);
		// TRANSLATE_TO_MIN moves the shape down by its lowest height, 3, so 5, 7 and 3 become 2, 4
		// and 0.
		assertArrayEquals(new float[] { 2, 4, 0 }, new float[] { v[1], v[4], v[7] }, "moved as a whole onto the plane");
	}

	@Test
	void alignWithoutTargetsChangesNothing() throws Exception {
		CEModel model = TestScenes.open();
		Align align = new Align(Align.EAlignType.SHAPE, false);
		align.init(model);
		// With an empty target list the run has nothing to align; the test passes as long as no
		// step throws.
		align.loadParams(List.of(), new ShapeAlignAttributes());
		align.run(null);
		align.finishNoUndo(); // threw a NullPointerException: there was no state
	}

	/**
	 * Nodes sit at height 0, with x and z taken from the arguments, so the graphs lie flat. Null
	 * copies and empty derivables are enough for the layer and the commands used here.
	 */
	static class Node extends CEGraphNode<Edge> {
		Node(CEModel model, float x, float z) {
			super(model, new float[] { x, 0, z });
		}

		@Override public Node copy() { return null; }
		@Override public IDerivable[] getDerivables(boolean create) { return new IDerivable[0]; }
		@Override public void setDerivables(IDerivable[] derivables) {}
	}

	static class Edge extends CEGraphEdge<Node> {
		Edge(CEModel model, Node a, Node b) {
			super(model, a, b);
		}

		@Override public Edge copy() { return null; }
		@Override public IDerivable[] getDerivables(boolean create) { return new IDerivable[0]; }
		@Override public void setDerivables(IDerivable[] derivables) {}
	}

	@Test
	void selectContinuousGraphFollowsStraightStreets() throws Exception {
		CEModel model = TestScenes.open();
		CEGraphLayer<Node, Edge> layer = new CEGraphLayer<>();
		model.addLayer(layer);
		// a straight street 0-1-2-3 with a side street 1-4 at a right angle and a slight bend 2-3
		Node n0 = new Node(model, 0, 0), n1 = new Node(model, 10, 0), n2 = new Node(model, 20, 0), n3 = new Node(model, 30, 2), n4 = new Node(model, 10, 10);
		Edge e01 = new Edge(model, n0, n1), e12 = new Edge(model, n1, n2), e23 = new Edge(model, n2, n3), e14 = new Edge(model, n1, n4);
		layer.modify(List.of(n0, n1, n2, n3, n4, e01, e12, e23, e14), null, false);
		model.getSelectionProvider().setSelection(new StructuredSelection(e01));

		SelectContinuousGraphAttributes attributes = new SelectContinuousGraphAttributes();
		new SelectContinuousGraphCommand().execute(model, null, null, attributes);
		// With the default attributes the selection follows e01 through e12 and e23 with their
		// nodes, and stops before the side street e14 and n4.
		assertEquals(Set.of(e01, e12, e23, n0, n1, n2, n3), model.getSelectionProvider().getSelectedObjectsSet());

		// A limit of 5 degrees is below the 11.3-degree bend at n2, so e23 and n3 drop out.
		attributes.maxAngleGroup.MAX_ANGLE = 5;
		model.getSelectionProvider().setSelection(new StructuredSelection(e01));
		new SelectContinuousGraphCommand().execute(model, null, null, attributes);
		assertEquals(Set.of(e01, e12, n0, n1, n2), model.getSelectionProvider().getSelectedObjectsSet(), "the bend of about 11 degrees stops it");
	}

	@Test
	void curvesAutoSmoothAtStraightNodesOnly() throws Exception {
		CEModel model = TestScenes.open();
		CEGraphLayer<Node, Edge> layer = new CEGraphLayer<>();
		model.addLayer(layer);
		// n0-n1-n2 straight, then a right angle at n2 towards n3
		Node n0 = new Node(model, 0, 0), n1 = new Node(model, 10, 0), n2 = new Node(model, 20, 0), n3 = new Node(model, 20, 10);
		Edge e01 = new Edge(model, n0, n1), e12 = new Edge(model, n1, n2), e23 = new Edge(model, n2, n3);
		layer.modify(List.of(n0, n1, n2, n3, e01, e12, e23), null, false);

		// At n1, e01 and e12 are in line (180 degrees); at n2, e23 turns 90 degrees. As the
		// messages show, the true argument reads the handle at n1 and false the one at n2.
		new SetCurveCommand.CurveAutoSmoothCommand().execute(model, null, List.of(e12), new CurveAutoSmoothAttributes());
		assertEquals(CurveHandleState.SMOOTH, e12.getCurveHandleState(true), "180 degrees at n1");
		assertEquals(CurveHandleState.STRAIGHT, e12.getCurveHandleState(false), "90 degrees at n2");

		OperationManager.getHistory().undo(model, null, null);
		// Undo puts the handle at n1 back to STRAIGHT.
		assertEquals(CurveHandleState.STRAIGHT, e12.getCurveHandleState(true));
	}

	@Test
	void alignPageOffersTheFunctionsOfItsTypeInACombo() {
		// Building the page needs a display and a shell, and the finally block disposes the shell
		// even when an assertion fails.
		Shell shell = new Shell(Display.getDefault());
		try {
			ShapeAlignAttributes attributes = new ShapeAlignAttributes();
			new CEAlgoWizardPage<>(attributes, new ShapeAlignAttributes(), "Align", null).createControl(shell);
			// The function combo is found by its first item, the first function of the SHAPE list.
			Combo functions = combo(shell, "PROJECT_ALL");
			assertArrayEquals(Align.EAlignType.SHAPE.getList().getLabels(), functions.getItems());
			// In SWT, select() alone sends no event, so the Selection event is fired by hand to
			// reach the page's listener.
			functions.select(functions.getItemCount() - 1);
			functions.notifyListeners(SWT.Selection, new Event());
			// The last item of the SHAPE list is TRANSLATE_TO_MIN, and the listener writes it into
			// the attributes the page was given.
			assertEquals(EAlignFunction.TRANSLATE_TO_MIN, attributes.ALIGN_FUNCTION);
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Searches the control tree depth first for a combo whose first item equals firstItem, and
	 * returns the first match. It returns null if nothing matches, and empty combos never match.
	 */
	static Combo combo(Control control, String firstItem) {
		if (control instanceof Combo && ((Combo) control).getItemCount() > 0 && ((Combo) control).getItem(0).equals(firstItem))
			return (Combo) control;
		// Controls that are not composites have no children, so the empty array ends the recursion
		// there.
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0])
			if (combo(child, firstItem) != null)
				return combo(child, firstItem);
		return null;
	}
}
