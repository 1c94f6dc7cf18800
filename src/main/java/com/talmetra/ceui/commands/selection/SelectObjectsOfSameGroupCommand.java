/*
 * For each selected shape or derivation context, selects its derivable source together with all of
 * that source's derivables, so picking one part selects its whole group. Selected derivation
 * contexts stay selected, and directly selected sources are kept too; every other selected object
 * is dropped.
 */
package com.talmetra.ceui.commands.selection;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.commands.CEAbstractCommand;

import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.eclipse.swt.widgets.Event;

public class SelectObjectsOfSameGroupCommand extends CEAbstractCommand
{
    @Override
    public void execute(final Event event, final CEModel ceModel)
    {
        Set<Object> selection = new IdentityHashSet<Object>();
        for (Object object : ceModel.getSelectionProvider().getSelectedObjects())
        {
            // Reassigning the loop variable replaces a shape with its source; an object that is
            // already a source passes through unchanged.
            if (object instanceof IDerivable) object = ((IDerivable) object).getDerivableSource();
            else if (object instanceof DerivationContext)
            {
                // The context itself is kept before the variable is replaced by its source.
                selection.add(object);
                object = ((DerivationContext) object).getDerivable().getDerivableSource();
            }
            if (!(object instanceof IDerivableSource)) continue;
            selection.add(object);
            CollectionUtilities.addAll(selection, ((IDerivableSource) object).getDerivables(false));
        }
        ceModel.getUI().getSelector().setModelSelection(selection);
    }
}
