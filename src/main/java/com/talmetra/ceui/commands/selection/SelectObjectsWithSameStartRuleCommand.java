/*
 * Replaces the current selection with every derivable whose start rule matches the start rule of
 * an already selected item. A first pass reads start rules from the selected derivables and
 * derivation contexts. A second pass walks the objects of each layer of type CELayer.TYPE and
 * keeps only those that the variant visibility filter accepts. It collects the matching derivables
 * and, for single-derivable sources, their derivation context. The collected set then becomes the
 * new model selection.
 */
package com.talmetra.ceui.commands.selection;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.commands.CEAbstractCommand;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.UIDerivationContext;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.eclipse.swt.widgets.Event;

@SuppressWarnings({ "nls", "unchecked" })
public class SelectObjectsWithSameStartRuleCommand extends CEAbstractCommand
{
	@Override
	public void execute(Event event, CEModel model)
	{
		//	Collect start rules
		TreeSet<String> startRules = new TreeSet<>();
		// Selected objects that are neither derivables nor derivation contexts add no rule. If
		// nothing qualifies, no derivable matches and the selection is cleared.
		Object[] selectedObjects = model.getSelectionProvider().getSelectedObjects();
		for (Object object : selectedObjects)
		{
			if (object instanceof IDerivable)
			{
				IDerivable derivable = (IDerivable)object;
				startRules.add(derivable.getStartRule());
			}
			else if (object instanceof DerivationContext)
			{
				DerivationContext derivationContext = (DerivationContext) object;
				startRules.add(derivationContext.getDerivable().getStartRule());
			}
		}

		//	Collect derivables
		VariantVisibilityFilter filter = new VariantVisibilityFilter(model);
		Set<Object> derivables = new IdentityHashSet<>();
		Iterator<?> layers = model.findLayers(CELayer.TYPE).iterator();
		while (layers.hasNext())
		{
			CELayer layer = (CELayer)layers.next();
			for (Object object : layer.getLayerObjects(true))
			{
				// An object hidden in the filter's variant is skipped whole, so none of its
				// derivables is selected.
				if (object instanceof IDerivableSource && filter.test(object))
				{
					IDerivableSource derivableSource = (IDerivableSource)object;
					IDerivable[] lDerivables = derivableSource.getDerivables(false);
					for (IDerivable derivable : lDerivables)
					{
						if (startRules.contains(derivable.getStartRule()))
						{
							derivables.add(derivable);
							// The UI derivation context of a single-derivable source joins the
							// selection next to the derivable, but only when the source has one.
							if (object instanceof CESingleDerivableSource)
							{
								CESingleDerivableSource proxy = (CESingleDerivableSource)object;
								UIDerivationContext derivationContext = proxy.getDerivationContext();
								if (derivationContext != null)
									CollectionUtilities.addAll(derivables, new Object[] { derivationContext });
							}
						}
					}
				}
			}
		}
		
		//	Select
		model.getUI().getSelector().setModelSelection(derivables);
	}
}
