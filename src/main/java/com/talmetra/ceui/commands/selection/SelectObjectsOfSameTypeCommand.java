/*
 * Selects every visible object in all layers that shares a kind with something in the current
 * selection. It first records which of four kinds occur: graph nodes, graph edges, street blocks
 * and shapes. It then walks all layer objects, keeps those that pass the variant visibility
 * filter, and adds the matches; for shapes, the source's derivables and any derivation context are
 * selected instead of the source.
 */
package com.talmetra.ceui.commands.selection;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.ICEStreetBlock;
import com.talmetra.ceui.commands.CEAbstractCommand;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.UIDerivationContext;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.eclipse.swt.widgets.Event;

public class SelectObjectsOfSameTypeCommand extends CEAbstractCommand
{
    /**
     * Kinds that drive the match; SEGMENT stands for graph edges and SHAPE for derivables.
     */
    enum ObjectType { NODE, SEGMENT, BLOCK, SHAPE, }
    
    @Override
    public void execute(final Event event, final CEModel ceModel)
    {
        EnumSet<ObjectType> types = EnumSet.noneOf(ObjectType.class);

        for (Object object : ceModel.getSelectionProvider().getSelectedObjects())
        {
            // The else-if chain gives each object one kind, checked in this order. An object that
            // matches none adds nothing, and an empty set of kinds makes the final selection
            // empty.
            if (object instanceof CEGraphNode) types.add(ObjectType.NODE);
            else if (object instanceof CEGraphEdge) types.add(ObjectType.SEGMENT);
            else if (object instanceof ICEStreetBlock) types.add(ObjectType.BLOCK);
            else if (object instanceof IDerivable) types.add(ObjectType.SHAPE);
        }
        
        VariantVisibilityFilter filter = new VariantVisibilityFilter(ceModel);
        
        Set<Object> selection = new IdentityHashSet<Object>();
        
        for (CELayer layer : (List<CELayer>) (List) ceModel.findLayers(CELayer.TYPE))
        {
            for (Object object : layer.getLayerObjects(true))
            {
                if (!filter.test(object))
                    continue;

                // Example: selecting one node and one shape gives {NODE, SHAPE}; every visible
                // CEGraphNode is then added, and every visible derivable source adds its
                // derivables.
                if (types.contains(ObjectType.NODE) && object instanceof CEGraphNode)
                    selection.add(object);
                else if (types.contains(ObjectType.SEGMENT) && object instanceof CEGraphEdge)
                    selection.add(object);
                else if (types.contains(ObjectType.BLOCK) && object instanceof ICEStreetBlock)
                    selection.add(object);
                else if (types.contains(ObjectType.SHAPE) && object instanceof IDerivableSource)
                {
                    // The source object itself is not added, only its derivables and its
                    // derivation context.
                    CollectionUtilities.addAll(selection, ((IDerivableSource) object).getDerivables(false));
                    
                    if (object instanceof CESingleDerivableSource)
                    {   
                        UIDerivationContext derviationContext = ((CESingleDerivableSource) object).getDerivationContext();
                        if (derviationContext != null)    
                            CollectionUtilities.addAll(selection, new Object[] {derviationContext});
                    }
                }
            }
        }

        ceModel.getUI().getSelector().setModelSelection(selection);
    }
}
