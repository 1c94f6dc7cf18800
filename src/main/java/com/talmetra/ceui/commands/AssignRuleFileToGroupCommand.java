/*
 * Assigns a rule file to the derivables found in the current selection by handing them to
 * AssignRuleFileCommand.execute, which does nothing when there are none.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cga.CGAUtilities;

import org.eclipse.swt.widgets.Event;

public class AssignRuleFileToGroupCommand extends CEAbstractCommand {

	@Override
	protected void execute(Event triggerEvent, CEModel model) {
		AssignRuleFileCommand.execute(model, CGAUtilities.findDerivables(model.getSelectionProvider().getSelectedObjects()));
	}

}
