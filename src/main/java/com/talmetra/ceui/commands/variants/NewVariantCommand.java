/*
 * Adds a new variant that the user defines in a name dialog and commits it as an operation on OK.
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

public class NewVariantCommand extends AbstractVariantCommand
{
	public static final String ID = IDUtilities.id(NewVariantCommand.class);

	@Override
	protected void execute(Shell shell, CEModel model, CEVariant variant)
	{
		VariantNameDialog dialog = new VariantNameDialog(shell, I18N.NEW_SCENARIO.value(), model.getVariants());
		// Cancelling the dialog adds nothing to the model.
		if (dialog.open() == Window.OK)
			addNewVariant(model, dialog.getNewVariant());
	}

	/**
	 * This is protected, so a subclass can change how the new variant is committed while keeping
	 * the dialog step.
	 */
	protected void addNewVariant(CEModel model, CEVariant variant)
	{
		VariantOperations.addNewVariant(OperationManager.OP.COMMIT, model, new VariantOperations.AddNewVariantState(model, variant, true));
	}

	/**
	 * Unlike the inherited rule, this does not need a selected variant. The command is enabled
	 * whenever the model can add more variants.
	 */
	@Override
	protected boolean isEnabled(CEModel model, CEVariant variant)
	{
		return model.getVariants().canAddMoreVariants();
	}
}
