/*
 * Selects all visible shapes whose rule base equals the rule base of a selected shape or
 * derivation context. The rule bases are gathered into a hash set, then each derivable of every
 * visible derivable source in all layers is tested against that set. Matches are collected
 * together with their source's derivation context.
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

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.eclipse.swt.widgets.Event;

public class SelectObjectsWithSameRuleFileCommand extends CEAbstractCommand
{
    @Override
    public void execute(final Event event, final CEModel ceModel)
    {
        // Matching uses equals and hashCode of the rule base objects.
        Set<Object> rulebases = new HashSet<Object>();
        
        for (final Object object : ceModel.getSelectionProvider().getSelectedObjects())
        {
            if (object instanceof IDerivable) rulebases.add(((IDerivable) object).getRuleBase());
            else if (object instanceof DerivationContext) rulebases.add(((DerivationContext) object).getDerivable().getRuleBase());
        }
        
        VariantVisibilityFilter filter = new VariantVisibilityFilter(ceModel);

        // A list, not a set: a source's derivation context is appended once per matching
        // derivable, so it can occur several times.
        List<Object> derivables = new LinkedList<Object>();
        for (CELayer layer : (List<CELayer>) (List) ceModel.findLayers(CELayer.TYPE))
        {
            for (Object object : layer.getLayerObjects(true))
            {
                if (!(object instanceof IDerivableSource) || !filter.test(object))
                    continue; // skip invisible or objects not deriving

                for (IDerivable derivable : ((IDerivableSource) object).getDerivables(false))
                {
                    if (rulebases.contains(derivable.getRuleBase()))
                    {
                        derivables.add(derivable);

                        if (object instanceof CESingleDerivableSource)
                        {   
                            UIDerivationContext derviationContext = ((CESingleDerivableSource) object).getDerivationContext();
                            if (derviationContext != null)    
                                CollectionUtilities.addAll(derivables, new Object[] {derviationContext});
                        }
                    }
                }
            }
        }

        // When no shape or context was selected, the set of rule bases is empty, nothing matches,
        // and the selection is cleared.
        ceModel.getUI().getSelector().setModelSelection(derivables);
    }
}
