/*
 * Inverts the selection: it gathers the objects of every layer of type CELayer.TYPE into an
 * identity set, removes the currently selected objects, and makes the remainder the new model
 * selection.
 */
package com.talmetra.ceui.commands.selection;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.commands.CEAbstractCommand;

import java.util.List;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.eclipse.swt.widgets.Event;

public class InvertCommand extends CEAbstractCommand
{
    @Override
    public void execute(final Event event, final CEModel ceModel)
    {
        // collect the objects of all layers
        Set<Object> all = new IdentityHashSet<Object>();
        
        // The cast through the raw List turns the result of findLayers into a list of CELayer; the
        // identity set keeps equal but distinct objects apart.
        for (CELayer layer : (List<CELayer>) (List) ceModel.findLayers(CELayer.TYPE))
            CollectionUtilities.addAll(all, layer.getLayerObjects(true));
        
        Set<Object> selection = ceModel.getSelectionProvider().getSelectedObjectsSet();

        // A selected object that belongs to no layer is not in this set, so it simply does not
        // appear in the result.
        CollectionUtilities.removeAll(all, selection);

        ceModel.getUI().getSelector().setModelSelection(all);
    }
}
