/*
 * Keeps the tool buttons and the ToolDispatcher's active tool in step. SetToolCommand.execute
 * looks up a tool by id in the ToolRegistry and makes it the dispatcher's tool. If the tool has
 * options, it shows the tool options view. It then calls refresh. refresh makes the command
 * service re-run updateElement on every SetToolCommand element and notifies tool-option listeners.
 * updateElement checks a button when its own tool, or any tool in its comma-separated group, is
 * active.
 */
package com.talmetra.ceui.commands;

import com.talmetra.ceui.tools.ToolDispatcher;

import java.util.Map;

import org.corebounce.lib3d2.ui.tools.ToolRegistry;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.ITool;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

public abstract class ToolStateCommands {

	/**
	 * Reset any state of the tool commands.
	 */
	public static void reset() {
		// reset does nothing beyond refresh.
		refresh();
	}
	
	/**
	 * Refresh the state of the tool commands.
	 */
	public static void refresh() {
		ICommandService cs = (ICommandService) WorkbenchUtilities.getService(null, ICommandService.class);
		if (cs != null) {
			// A null filter refreshes every element bound to this command, which calls
			// SetToolCommand.updateElement once per element.
			cs.refreshElements(SetToolCommand.ID_CMD, null);
		}
		ToolDispatcher td = ToolDispatcher.getToolDispatcher();
		if (td == null) {
			return;
		}
		// The full refresh runs only when some active tool uses a reference system.
		if (td.hasToolWithReferenceSystem()) {
			td.refreshAll(true);
		}
		// Listeners are told about the highest-priority tool's options whether or not refreshAll
		// ran.
		td.fireToolOptionsChanged(td.getHighestPriorityTool());
	}

	/**
	 * Command handler for setting the current tool.
	 */
	public static final class SetToolCommand extends AbstractHandler implements IElementUpdater {

		public final static String ID_CMD = "com.talmetra.ceui.commands.setToolCommand";

		public final static String ID_PARAM = "com.talmetra.ceui.commands.setToolCommandParameter";

		public final static String ID_GROUP_PARAM = "com.talmetra.ceui.commands.setToolCommand.groupIds";

		@Override
		public Object execute(ExecutionEvent event) throws ExecutionException {
			ToolDispatcher td = ToolDispatcher.getToolDispatcher();
			String toolId = event.getParameter(ID_PARAM);
			// Without a dispatcher or a tool id nothing is set, but refresh below still runs.
			if (td != null && toolId != null) {
				ITool tool = ToolRegistry.getDefault().getTool(toolId);
				td.setTool(tool);
				openToolOptionsView(tool);
			}
			// Runs after setTool so the buttons are rechecked against the tool just set.
			ToolStateCommands.refresh();
			return null;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void updateElement(UIElement element, Map map) {
			ToolDispatcher td = ToolDispatcher.getToolDispatcher();
			String toolId = (String) map.get(ID_PARAM);
			String groupIds = (String) map.get(ID_GROUP_PARAM);
			if (td != null && toolId != null) {
				boolean active = isToolActive(td, toolId);
				if (!active && groupIds != null) {
					// Example: groupIds "moveTool,rotateTool" gives two ids, and the first active
					// one checks the element. split does not trim, so each id is compared exactly
					// as written between the commas.
					for (String id: groupIds.split(",") ) {
						if (isToolActive(td, id)) {
							active = true;
							break;
						}
					}
				}
				element.setChecked(active);
			} else {
				// With no dispatcher or no tool id, the element is always shown unchecked.
				element.setChecked(false);
			}
		}

		private boolean isToolActive(ToolDispatcher td, String toolId) {
			// The selection tool is queried through isSelectionToolActive rather than looked up by
			// id like the others.
			if ("selectionTool".equals(toolId)) {
				return td.isSelectionToolActive();
			} else {
				return td.getToolById(toolId) != null;
			}
		}
		
		private void openToolOptionsView(ITool tool) {
			if (tool.hasToolOptions()) {
				EPartService ps = (EPartService) WorkbenchUtilities.getService(null, EPartService.class);
				if (ps == null)
					return;
				// Shown only for tools that report options; a missing part service silently skips
				// this.
				ps.showPart("com.talmetra.ceui.tools.ToolOptionsView", EPartService.PartState.VISIBLE);
			}
		}
	}
}
