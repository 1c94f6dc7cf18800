/*
 * Tests the ToolDispatcher of a CEModelUI. One test checks that setting a tool replaces the user's
 * tool, tells listeners and leaves an edit-mode tool in place when it is set again. The other
 * checks that the inspect tool, given a generated shape selected in the scene, inspects the
 * shape's derivation context.
 */
package com.talmetra.ceui.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.CEModelUI;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.ui.tools.IToolDispatcherListener;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolOptionRow;
import org.junit.jupiter.api.Test;

class ToolDispatcherTest {
	@Test
	void settingAToolReplacesTheUsersToolAndTellsTheListeners() {
		CEModel model = ToolScenes.scene(ToolScenes.square(null, 0, 0));
		ToolDispatcher td = new CEModelUI(model, false).getToolDispatcher();
		List<ITool> shown = new ArrayList<>();
		td.addListener(new IToolDispatcherListener() {
			// Records the first tool of each change, or null when the change leaves no tool.
			public void toolsChanged(ITool[] tools) { shown.add(tools.length == 0 ? null : tools[0]); }
			public void toolOptionsChanged(ITool tool) {}
			public void toolOptionChanged(ITool tool, IToolOptionRow row) {}
		});

		CERectangleSelectionTool select = new CERectangleSelectionTool();
		td.setTool(select);
		assertTrue(td.isSelectionToolActive());

		MoveTool move = new MoveTool();
		td.setTool(move);
		assertSame(move, td.getUserSetTool());
		assertSame(move, td.getHighestPriorityTool());
		// The selection tool must no longer be in use once the move tool replaces it.
		assertFalse(td.isToolInUse(select));
		assertFalse(td.isSelectionToolActive());
		assertSame(move, shown.get(shown.size() - 1));

		// an edit-mode tool set again stays the one in use
		InspectModelTool inspect = new InspectModelTool();
		td.setTool(inspect);
		// Setting the same inspect tool twice must keep it as the tool in use rather than switch
		// it off.
		td.setTool(inspect);
		assertSame(inspect, td.getHighestPriorityTool());
		assertFalse(td.isToolInUse(move));
	}

	@Test
	void inspectingAGeneratedShapeSelectedInTheSceneTreeInspectsItsGeneration() {
		// getDerivables returns the inherited derivables field, which setDerivables fills below,
		// so the model sees the Derivable built with index 0.
		CEGeometry lot = new CEGeometry(null, "lot", new float[][] { { 0, 0, 0, 1, 0, 0, 1, 0, 1 } }, new int[][] { { 0, 1, 2 } },
				new int[][] { { 3 }, { 0 } }, new CEGeometry.Material[] { new CEGeometry.Material(null) }, null) {
			@Override
			public IDerivable[] getDerivables(boolean create) {
				return derivables;
			}
		};
		Derivable derivable = new Derivable(0, lot);
		lot.setDerivables(new IDerivable[] { derivable });
		CEModel model = ToolScenes.scene(lot);
		ToolDispatcher td = new CEModelUI(model, false).getToolDispatcher();
		// The shape is derived before it is selected and before the inspect tool is set.
		derivable.derive();
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(List.of(lot)));

		td.setTool(new InspectModelTool());
		// the Model Hierarchy view shows the shape tree of this edit object
		assertSame(derivable.getDerivationContext(), model.getSelectionProvider().getEditObject());
		// The edit object mode must be INSPECT.
		assertEquals(IEditObjectsChangedListener.EditObjectMode.INSPECT, model.getSelectionProvider().getEditObjectMode());
	}
}
