/*
 * Widens the selection to whole layers. For each selected object it finds the group of the owning
 * layer and collects all unlocked layers of that group, descending into unlocked subgroups; if the
 * layer sits directly under the tree root, it takes that layer alone when unlocked. Selected
 * shapes and derivation contexts are first traced back to their source object, while selected
 * layers and layer groups are handled directly. Finally the objects and derivables of every
 * collected layer become the new selection.
 */
package com.talmetra.ceui.commands.selection;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.ceui.actions.SelectAllAction;
import com.talmetra.ceui.commands.CEAbstractCommand;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.collections.IdentityHashSet;
import org.eclipse.swt.widgets.Event;

public class SelectLayerGroupObjectsCommand extends CEAbstractCommand
{
    @Override
    public void execute(final Event event, final CEModel ceModel)
    {
        // A list, not a set: a layer reached from several selected objects is added again, and the
        // identity set built below keeps each object only once.
        List<CELayer> layers = new ArrayList<CELayer>();
        
        CEModelTreeAdapter tree = CEModel.getCEModelTreeAdapter(ceModel);
        
        for (Object object : ceModel.getSelectionProvider().getSelectedObjects())
        {
            if (object instanceof ICELayerObject)
            {
                addUnlockedLayersFromObject(layers, tree, (ICELayerObject) object);
            }
            else if (object instanceof IDerivable)
            {
                IDerivableSource derviableSource = ((IDerivable) object).getDerivableSource();
                if (derviableSource instanceof ICELayerObject)
                {
                    addUnlockedLayersFromObject(layers, tree, (ICELayerObject) derviableSource);
                }
            }
            else if (object instanceof DerivationContext)
            {
                // A derivation context is mapped through its derivable to the source, just as a
                // derivable is.
                IDerivableSource derviableSource = ((DerivationContext) object).getDerivable().getDerivableSource();
                if (derviableSource instanceof ICELayerObject)
                {
                    addUnlockedLayersFromObject(layers, tree, (ICELayerObject) derviableSource);
                }
            }
            else if (object instanceof CELayer || object instanceof CELayer.ISublayerWorkbenchAdapter)
            {
                // tree.getLayer resolves the layer for either kind of selected node. A layer
                // directly under the root adds nothing here, unlike the object path, which adds
                // such a layer itself when it is unlocked.
                CELayerGroup group = tree.findParent(tree.getLayer(object));

                if (!group.equals(tree.getRoot()))
                {
                    addSameGroupUnlockedLayers(layers, group);
                }
            }
            else if (object instanceof CELayerGroup)
            {   
                // A selected group adds only its direct unlocked layers; nested groups are not
                // visited here, while addSameGroupUnlockedLayers does recurse into them.
                CELayerGroup group = (CELayerGroup) object;

                if (!group.isLocked())
                    for (Object element : group.getChildren(object))
                        if (element instanceof CELayer && !((CELayer) element).isLocked())
                            layers.add((CELayer) element);
            }
        }
        
        IdentityHashSet<Object> selection = new IdentityHashSet<Object>();
        for (CELayer layer : layers)
            SelectAllAction.addLayerObjectsAndDerivables(selection, layer);
        ceModel.getUI().getSelector().setModelSelection(selection);
    }

    /**
     * A non-root group contributes all of its unlocked layers; a layer at root level contributes
     * only itself, and only when unlocked.
     */
    private void addUnlockedLayersFromObject(List<CELayer> layers, CEModelTreeAdapter tree, ICELayerObject object)
    {
        CELayer layer = object.getLayer();
        CELayerGroup group = tree.findParent(layer);

        if (!group.equals(tree.getRoot()))
        {
            addSameGroupUnlockedLayers(layers, group);
        }
        else if (!layer.isLocked())
        {
            layers.add(layer);
        }
    }

    /**
     * Depth-first: a locked group contributes nothing and its subgroups are never visited;
     * unlocked subgroups are recursed into and add their unlocked layers.
     */
    private void addSameGroupUnlockedLayers(List<CELayer> layers, CELayerGroup group)
    {
        if (!group.isLocked())
            for (Object element : group.getChildren(null))
                if (element instanceof CELayer)
                {
                	if (!((CELayer) element).isLocked())
                        layers.add((CELayer) element);
                }
                else if (element instanceof CELayerGroup && !((CELayerGroup) element).isLocked())
                    addSameGroupUnlockedLayers(layers, (CELayerGroup) element);
            
    }
}
