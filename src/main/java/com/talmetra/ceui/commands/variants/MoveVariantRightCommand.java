package com.talmetra.ceui.commands.variants;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.ceui.VariantOperations;

import java.util.List;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.swt.widgets.Shell;

public class MoveVariantRightCommand extends AbstractVariantCommand
{
	public static final String ID = IDUtilities.id(MoveVariantRightCommand.class);
	
	@Override
	protected void execute(Shell shell, CEModel model, CEVariant selectedVariant)
	{
		// false moves the variant one place right.
		VariantOperations.moveVariant(model, selectedVariant, false);
	}

	@Override
	protected boolean isEnabled(CEModel model, CEVariant selectedVariant)
	{
		CEVariants variants = model.getVariants();
		List<CEVariant> vlist = variants.getVariants();
		int ix = vlist.indexOf(selectedVariant);
		// The last position is disabled, and so is no variant (-1). With three variants, indices 0
		// and 1 can move and index 2 cannot.
		return ix >= 0 && ix < vlist.size() - 1;
	}
}
