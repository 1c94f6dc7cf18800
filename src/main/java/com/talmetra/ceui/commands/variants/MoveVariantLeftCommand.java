/*
 * Asks the variant operations to move the selected variant left in the model's variant list.
 */
package com.talmetra.ceui.commands.variants;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.ceui.VariantOperations;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.swt.widgets.Shell;

public class MoveVariantLeftCommand extends AbstractVariantCommand
{
	public static final String ID = IDUtilities.id(MoveVariantLeftCommand.class);

	@Override
	protected void execute(Shell shell, CEModel model, CEVariant selectedVariant)
	{
		VariantOperations.moveVariant(model, selectedVariant, true);
	}

	@Override
	protected boolean isEnabled(CEModel model, CEVariant selectedVariant)
	{
		CEVariants variants = model.getVariants();
		// indexOf gives -1 when no variant is selected and 0 for the first variant, and both
		// disable the command. With three variants, only indices 1 and 2 can move.
		int ix = variants.getVariants().indexOf(selectedVariant);
		return ix > 0;
	}
}
