/*
 * Finds the derivable objects among the current selection, wraps them in a SetSeedState, and
 * passes them to CGAOperations.updateSeedAndGenerate as a committed operation.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cga.CGAOperations;
import com.talmetra.cga.CGAUtilities;

import org.corebounce.operations.OperationManager;
import org.eclipse.swt.widgets.Event;

/** Update seed command. */
public final class UpdateSeedCommand extends CEAbstractCommand {

	@Override
	public void execute(Event ev, final CEModel model) {
		CGAOperations.updateSeedAndGenerate(OperationManager.OP.COMMIT, model, new CGAOperations.SetSeedState(model,
				CGAUtilities.findDerivables(model.getSelectionProvider().getSelectedObjects())));
	}
}
