/*
 * Renames the selected variant. A dialog opened for that variant collects a new name, id and
 * color, and on OK one rename operation commits all three together.
 */
package com.talmetra.ceui.commands.variants;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.VariantOperations;
import com.talmetra.ceui.commands.VariantNameDialog;

import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.IDUtilities;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class EditVariantCommand extends AbstractVariantCommand
{
	public static final String ID = IDUtilities.id(EditVariantCommand.class);

	@Override
	protected void execute(Shell shell, CEModel model, CEVariant variant)
	{
		VariantNameDialog dialog = new VariantNameDialog(shell, I18N.RENAME_SCENARIO.value(), I18N.ENTER_THE_NEW_VARIANT_NAME.value(), model.getVariants(), variant);
		// Cancelling leaves the variant untouched. Enablement uses the inherited rule, so a
		// variant must be selected.
		if (dialog.open() == Window.OK)
			VariantOperations.renameVariant(OperationManager.OP.COMMIT, model,
											new VariantOperations.RenameVariantState(model, variant, dialog.getName(), dialog.getId(), dialog.getColor()));
	}
}
