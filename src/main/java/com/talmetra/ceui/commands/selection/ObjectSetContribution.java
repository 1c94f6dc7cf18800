/*
 * Builds a dynamic menu with one action per selection set of the current model; running an action
 * selects that set's objects. Before the selection is set, objects whose layer is hidden, and
 * attribute objects whose CELayer container is hidden, are dropped. When there is no current
 * model, the menu is empty.
 */
package com.talmetra.ceui.commands.selection;

import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectSet;
import com.talmetra.cemodel.CESelectionSet;
import com.talmetra.cemodel.ICELayerObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.collections.CollectionUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.actions.CompoundContributionItem;

public class ObjectSetContribution extends CompoundContributionItem
{
    @Override
    protected IContributionItem[] getContributionItems()
    {
        List<IContributionItem> contribs = new ArrayList<IContributionItem>(16);
        
        // The model is looked up each time the menu is filled; each action keeps that model and
        // set, and uses them when run.
        CEModel model = CEModelProvider.getDefault().getCurrentModel();
        
        if (model != null)
        {
            for (final CEObjectSet os : model.getSelectionSets().getObjectSets())
            {
                IContributionItem item = new ActionContributionItem(new Action(os.getName())
                {
                    @Override public void run()
                    {
                        applySelectionSet(model, os);
                    }
                });

                contribs.add(item);
            }
        }
        
        return contribs.toArray(new IContributionItem[contribs.size()]);
    }

    public static void applySelectionSet(CEModel model, CEObjectSet os)
    {
        // A CESelectionSet supplies getAllObjects and any other object set supplies getObjects;
        // removeInvisible then removes entries from this same collection.
        Collection<?> selectedObjects = (os instanceof CESelectionSet) ? ((CESelectionSet) os).getAllObjects() : os.getObjects();

        removeInvisible(selectedObjects);
        
        model.getUI().getSelector().setModelSelection(selectedObjects);
    }

    private static void removeInvisible(Collection<?> objects)
    {
        ArrayList<Object> invisible = new ArrayList<Object>(); // must not modify as we're iterating
        
        for (Object object : objects)
        {
            // An object counts as hidden when the layer it reports is not visible.
            if (object instanceof ICELayerObject) 
                if (!((ICELayerObject) object).getLayer().isVisible()) invisible.add(object);
            
            // An attribute object is dropped only when its container is a CELayer that is not
            // visible; objects in other containers are kept.
            if (object instanceof IAttributeObject)
    			if (((IAttributeObject) object).getContainer() instanceof CELayer)
    				if (!((CELayer) ((IAttributeObject) object).getContainer()).isVisible()) invisible.add(object);
        }
        
        CollectionUtilities.removeAll(objects, invisible);
    }
}
