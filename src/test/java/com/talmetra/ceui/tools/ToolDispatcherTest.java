package com.talmetra.ceui.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.CEModelUI;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.ui.tools.IToolDispatcherListener;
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
		assertFalse(td.isToolInUse(select));
		assertFalse(td.isSelectionToolActive());
		assertSame(move, shown.get(shown.size() - 1));

		// an edit-mode tool set again stays the one in use
		InspectModelTool inspect = new InspectModelTool();
		td.setTool(inspect);
		td.setTool(inspect);
		assertSame(inspect, td.getHighestPriorityTool());
		assertFalse(td.isToolInUse(move));
	}
}
