/*
 * Clones the selected variant after the user confirms a name and id in a dialog. It is enabled
 * only when a variant is selected and the model can add more variants.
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

public class CloneVariantCommand extends AbstractVariantCommand
{
	public static final String ID = IDUtilities.id(CloneVariantCommand.class);

	@Override
	protected void execute(Shell shell, CEModel model, CEVariant variant)
	{
		// The defaults offered are the source name followed by the localized mirror suffix, and
		// the source id made unique among the existing variants.
		String sourceName = variant.getName() + ' ' +I18N.MIRROR.value();
		String sourceID = model.getVariants().uniquifyId(variant.getId());
		VariantNameDialog dialog = new VariantNameDialog(shell, I18N.CLONE_SCENARIO.value(), sourceName, sourceID, model.getVariants());
		// Cancelling leaves the model unchanged. On OK the clone is committed through the
		// operation manager.
		if (dialog.open() == Window.OK)
			VariantOperations.cloneVariant(OperationManager.OP.COMMIT, model,
											new VariantOperations.CloneVariantState(model, variant, dialog.getNewVariant()));
	}

	@Override
	protected boolean isEnabled(CEModel model, CEVariant variant)
	{
		return super.isEnabled(model, variant) && model.getVariants().canAddMoreVariants();
	}
}
