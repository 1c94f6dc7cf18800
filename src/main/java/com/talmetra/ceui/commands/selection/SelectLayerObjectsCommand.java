/*
 * Selects everything in the layers touched by the current selection. Layer objects, shapes and
 * derivation contexts map to their layer, selected layers are taken as they are, and each layer's
 * objects and derivables are added through SelectAllAction. Selected sublayer adapters are handled
 * separately: only visible sublayers count, and only children that pass the variant visibility
 * filter are added, together with their derivation context and derivables.
 */
package com.talmetra.ceui.commands.selection;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.ceui.actions.SelectAllAction;
import com.talmetra.ceui.commands.CEAbstractCommand;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.UIDerivationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.eclipse.swt.widgets.Event;

public class SelectLayerObjectsCommand extends CEAbstractCommand
{
    @Override
    public void execute(final Event event, final CEModel ceModel)
    {
        // A layer may be added more than once; the identity set below keeps each object only once.
        List<CELayer>                   layers    = new ArrayList<CELayer>();
        List<CELayer.ISublayerWorkbenchAdapter> sublayers = new ArrayList<CELayer.ISublayerWorkbenchAdapter>();

        for (Object object : ceModel.getSelectionProvider().getSelectedObjects())
        {
            // ICELayerObject is tested before IDerivable, so an object that is both maps directly
            // to its own layer.
            if (object instanceof ICELayerObject)
                layers.add(((ICELayerObject) object).getLayer());
            else if (object instanceof IDerivable)
            {
                IDerivableSource derviableSource = ((IDerivable) object).getDerivableSource();
                if (derviableSource instanceof ICELayerObject)
                    layers.add(((ICELayerObject) derviableSource).getLayer());
            }
            else if (object instanceof DerivationContext)
            {
                IDerivableSource derviableSource = ((DerivationContext) object).getDerivable().getDerivableSource();
                if (derviableSource instanceof ICELayerObject)
                    layers.add(((ICELayerObject) derviableSource).getLayer());
            }
            else if (object instanceof CELayer)
                layers.add((CELayer) object);
            else if (object instanceof CELayer.ISublayerWorkbenchAdapter)
                sublayers.add((CELayer.ISublayerWorkbenchAdapter) object);
        }
        
        Set<Object> selection = new IdentityHashSet<Object>();

        for (CELayer layer : layers)
            SelectAllAction.addLayerObjectsAndDerivables(selection, layer);

        // selection from layer tree (may include invisible nodes)
        VariantVisibilityFilter filter = new VariantVisibilityFilter(ceModel);
        
        for (CELayer.ISublayerWorkbenchAdapter sublayer : sublayers)
        {
            // A hidden sublayer contributes nothing at all, not even its visible children.
            if (!sublayer.isVisible())
                continue; // skip if sublayer isn't visible
            
            for (Object object : sublayer.getChildren(sublayer))
            {
                if (!filter.test(object))
                    continue; // avoid invisible nodes

                selection.add(object);
                
                // A single derivable source may have a derivation context; a null one is skipped,
                // and a non-null one is wrapped in a one-element array for addAll.
                if (object instanceof CESingleDerivableSource)
                {   
                    UIDerivationContext derviationContext = ((CESingleDerivableSource) object).getDerivationContext();
                    if (derviationContext != null)    
                        CollectionUtilities.addAll(selection, new Object[] {derviationContext});
                }

                // Any derivable source child also brings its derivables into the selection.
                if (object instanceof IDerivableSource)
                {   
                    CollectionUtilities.addAll(selection, ((IDerivableSource) object).getDerivables(false)); 
                }
            }
        }
        
        ceModel.getUI().getSelector().setModelSelection(selection);
    }
}
