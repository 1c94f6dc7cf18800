/*
 * Accepts an object when the model's variants report it visible in one variant. That variant is
 * fixed at construction: it is the variant selected in the active workbench part when that part
 * offers a variant selector, and otherwise the model's active variant.
 */
package com.talmetra.ceui.commands.selection;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.ceui.IPartWithVariantSelector;

import java.util.function.Predicate;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.ui.IWorkbenchPart;

public class VariantVisibilityFilter implements Predicate<Object>
{
	private CEVariants variants;
	private CEVariant variant;

	public VariantVisibilityFilter(CEModel model)
	{
		variants = model.getVariants();
		IWorkbenchPart part = WorkbenchUtilities.getActivePart();
		if (part instanceof IPartWithVariantSelector)
		{
			IPartWithVariantSelector vsp = (IPartWithVariantSelector) part;
			variant = vsp.getSelectedVariant();
		}
		else
		{
			variant = variants.getActiveVariant();
		}
	}
	
	@Override
	public boolean test(Object t)
	{
		return variants.isVisible(t, variant);
	}
}
