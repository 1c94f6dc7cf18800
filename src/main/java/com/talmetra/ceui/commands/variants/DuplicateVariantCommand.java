/*
 * Duplicates the selected variant into a new variant that the user names in a dialog. It is
 * enabled only when a variant is selected and more variants can be added.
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

public class DuplicateVariantCommand extends AbstractVariantCommand
{
	public static final String ID = IDUtilities.id(DuplicateVariantCommand.class);

	@Override
	protected void execute(Shell shell, CEModel model, CEVariant variant)
	{
		// The defaults offered are the source name plus the localized duplicate suffix, and a
		// unique id derived from the source id.
		String sourceName = variant.getName() + ' ' + I18N.DUPLICATE.value();
		String sourceID = model.getVariants().uniquifyId(variant.getId());
		VariantNameDialog dialog = new VariantNameDialog(shell, I18N.DUPLICATE_SCENARIO.value(), sourceName, sourceID, model.getVariants());
		// Cancelling the dialog adds nothing.
		if (dialog.open() == Window.OK)
			duplicate(model, variant, dialog.getNewVariant());
	}

	/**
	 * Commits the copy of the source into the target variant. It is protected, so a subclass can
	 * change how the copy is committed without touching the dialog step.
	 */
	protected void duplicate(CEModel model, CEVariant sourceVariant, CEVariant targetVariant)
	{
		VariantOperations.duplicateVariant(OperationManager.OP.COMMIT, model, new VariantOperations.DuplicateVariantState(model, sourceVariant, targetVariant));
	}

	@Override
	protected boolean isEnabled(CEModel model, CEVariant variant)
	{
		return super.isEnabled(model, variant) && model.getVariants().canAddMoreVariants();
	}
}
