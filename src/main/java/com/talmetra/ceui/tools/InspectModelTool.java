/*
 * Defines the tool for the inspect edit mode, which offers no tool options and refuses to start
 * any drag in begin. Its static contributionItem builds a checkable, text-forced menu entry that
 * calls the generic set-tool command with this tool's id as the parameter, so selecting the entry
 * activates this tool.
 */
package com.talmetra.ceui.tools;

import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

public class InspectModelTool extends AbstractEditModeTool {

	public static final String ID_TOOL = "inspectModelTool";
	public static final String ID_CMD = "com.talmetra.ceui.tools.setToolCommandInspectModel";
	
	public InspectModelTool() {
		this.editMode = IEditObjectsChangedListener.EditObjectMode.INSPECT;
	}
	
	@Override
	public List<IToolOptionRow> getToolOptions() {
		return Collections.emptyList();
	}
	
	@Override
	public boolean begin(UIVector start) {
		return false;
	}

	public static CommandContributionItem contributionItem() {
		Map<String,String> selMapModel = new HashMap<>();
		// The command receives the tool id through this parameter, which links the menu entry to
		// ID_TOOL.
		selMapModel.put("com.talmetra.ceui.commands.setToolCommandParameter", ID_TOOL);
		CommandContributionItemParameter parModel = new CommandContributionItemParameter(
				PlatformUI.getWorkbench(), 
				ID_CMD, "com.talmetra.ceui.commands.setToolCommand",
				selMapModel, 
				ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/modelHierarchy/CE-modelHierarchy-inspectModel.svg"), 
				null, null, I18N.INSPECT_MODEL.value(), null, 
				I18N.INSPECT_MODEL.value(), CommandContributionItem.STYLE_CHECK, null, false);
		// Forcing text makes the label appear next to the icon rather than only as a tooltip.
		parModel.mode = CommandContributionItem.MODE_FORCE_TEXT;
		return new CommandContributionItem(parModel);		
	}	
}
