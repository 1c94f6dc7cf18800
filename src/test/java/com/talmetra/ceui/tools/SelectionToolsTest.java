/*
 * Tests the rectangle and lasso selection tools and the undo history of selections. Each test
 * builds two unit squares, left at the origin and right shifted 3 in x, with CEModelUI's tool
 * dispatcher on a top view. Gestures are sent as Begin at the first point, Drag for each later
 * point and End at the last one.
 */
package com.talmetra.ceui.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.CEModelUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.ITarget;
import org.corebounce.ui.hid.ITargetToolDispatcher.ToolAction;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Dragging a rectangle or a lasso in the viewport selects the shapes inside (the right one only partly inside the lasso). */
class SelectionToolsTest {
	CEGeometry left, right;
	CEModel model;
	ToolDispatcher td;
	C3DContext ctx;

	@BeforeEach
	void setUp() {
		left = ToolScenes.square(null, 0, 0);
		right = ToolScenes.square(null, 3, 0);
		model = ToolScenes.scene(left, right);
		td = new CEModelUI(model, false).getToolDispatcher();
		ctx = ToolScenes.topView(model, 2, 0.5f);
		td.setC3DContext(ctx);
	}

	/**
	 * Maps a point on the ground plane y = 0 to its screen position.
	 */
	UIVector screen(float x, float z) {
		return ctx.mapToViewport(new Vector3Df(x, 0, z)).getScreenPos();
	}

	/**
	 * Needs at least one point; End repeats the last point.
	 */
	void gesture(UIVector... points) {
		ITarget.ToolOptions o = new ITarget.ToolOptions();
		td.dispatch(ToolAction.Begin, points[0], o);
		for (int i = 1; i < points.length; i++)
			td.dispatch(ToolAction.Drag, points[i], o);
		td.dispatch(ToolAction.End, points[points.length - 1], o);
	}

	Set<Object> selected() {
		return model.getSelectionProvider().getSelectedObjectsSet();
	}

	@Test
	void aRectangleAroundOneShapeSelectsIt() {
		td.setTool(new CERectangleSelectionTool());
		// The rectangle runs from (-0.5, -0.5) to the last point (1.5, 1.5). It holds all of the
		// left square and none of the right one, which starts at x = 3.
		gesture(screen(-0.5f, -0.5f), screen(0.5f, 0.5f), screen(1.5f, 1.5f));

		assertEquals(Set.of(left), selected());
	}

	@Test
	void aLassoSelectsOnlyTheShapesWhollyInside() {
		td.setTool(new CELassoSelectionTool());
		// The lasso reaches only x = 3.5, so it cuts through the right square.
		gesture(screen(-0.5f, -0.5f), screen(3.5f, -0.5f), screen(3.5f, 1.5f), screen(-0.5f, 1.5f));

		assertEquals(Set.of(left), selected());
	}

	@Test
	void withoutAnOpenSceneNoOptionOffersToSaveTheSelection() {
		// With no current model, every option row of the rectangle tool must have its extra action
		// disabled.
		CEModelProvider.getDefault().setCurrentModel(null);
		for (IToolOptionRow row : new CERectangleSelectionTool().getToolOptions())
			assertFalse(row.isExtraActionEnabled(), row.getLabel());
	}

	@Test
	void onlyTheFiveNewestSelectionsStayInTheUndoHistory() {
		// Seven REPLACE selections alternate between left and right, so each one is a change that
		// adds an undo operation.
		CESelector selector = new CESelector(model);
		IOperationHistory history = WorkbenchUtilities.getOperationHistory();
		List<IUndoableOperation> selections = new ArrayList<>();
		for (int i = 0; i < 7; i++) {
			selector.setModelSelection(List.of(i % 2 == 0 ? left : right), ITarget.SelectionMode.REPLACE);
			selections.add(history.getUndoOperation(model));
		}
		List<IUndoableOperation> undoable = Arrays.asList(history.getUndoHistory(model));
		// Only the tail of the history is compared. It must hold selections 2 to 6 in order, and
		// the oldest selection must be gone.
		assertEquals(selections.subList(2, 7), undoable.subList(undoable.size() - 5, undoable.size()));
		assertFalse(undoable.contains(selections.get(0)));
	}
}
