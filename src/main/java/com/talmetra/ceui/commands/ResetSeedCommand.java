/*
 * Resets the seed of every derivable found among the current selection and commits the change as a
 * single operation.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cga.CGAOperations;
import com.talmetra.cga.CGAUtilities;

import org.corebounce.operations.OperationManager;
import org.eclipse.swt.widgets.Event;

public final class ResetSeedCommand extends CEAbstractCommand
{
	@Override
	public void execute(Event trigger, CEModel model)
	{
		CGAOperations.SetSeedState state = new CGAOperations.SetSeedState(model, CGAUtilities.findDerivables(model.getSelectionProvider().getSelectedObjects()));
		CGAOperations.resetSeed(OperationManager.OP.COMMIT, model, state);
	}
}
