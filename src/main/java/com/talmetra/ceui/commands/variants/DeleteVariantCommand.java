/*
 * Deletes the selected variant by committing a delete operation right away, with no confirmation
 * dialog. The inherited rule enables it only when a variant is selected.
 */
package com.talmetra.ceui.commands.variants;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.ceui.VariantOperations;

import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.IDUtilities;
import org.eclipse.swt.widgets.Shell;

public class DeleteVariantCommand extends AbstractVariantCommand
{
	public static final String ID = IDUtilities.id(DeleteVariantCommand.class);

	@Override
	protected void execute(Shell shell, CEModel model, CEVariant variant)
	{
		VariantOperations.deleteVariant(OperationManager.OP.COMMIT, model, new VariantOperations.DeleteVariantState(model, variant));
	}
}
