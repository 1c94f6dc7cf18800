/*
 * Selects every visible object of all displayed layers in the current model, together with the
 * derivables and derivation contexts reachable from them. It collects them into an identity set
 * and passes that set to the model UI's selector as the new model selection.
 */
package com.talmetra.ceui.actions;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.commands.selection.VariantVisibilityFilter;

import java.util.Collection;
import java.util.List;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.eclipse.ui.actions.ActionFactory;

public class SelectAllAction extends CEAction
{
   public SelectAllAction()
   {
      // Enabled from the start, unlike paste; run() does nothing when there is no current model.
      setEnabled(true);

      setActionDefinitionId(ActionFactory.SELECT_ALL.getCommandId());
   }

   @Override
   public void run()
   {
      model = CEModelProvider.getDefault().getCurrentModel();

      if (model != null)
      {
         // Compares by identity, so an object reached through more than one path is kept only
         // once.
         IdentityHashSet<Object> objects = new IdentityHashSet<Object>();

         for (CELayer layer : (List<CELayer>)(List<?>)model.findLayers(CELayer.TYPE))
            if (layer.hasToBeDisplayed())
               addLayerObjectsAndDerivables(objects, layer);

         model.getUI().getSelector().setModelSelection(objects);
      }
   }

   public static void addLayerObjectsAndDerivables(Collection<Object> collection, CELayer layer)
   {
      VariantVisibilityFilter variantVisibilityFilter = new VariantVisibilityFilter(layer.getModel());

      // Example: a source object that passes the filter and has two derivables, each with a
      // context, adds five entries: the object, both derivables and both contexts. The derivables
      // themselves are not checked by the variant filter.
      for (Object object : layer.getLayerObjects(true))
         if (variantVisibilityFilter.test(object))
         {
            collection.add(object);

            if (object instanceof IDerivable)
            {
               DerivationContext context = ((IDerivable)object).getDerivationContext();

               if (context != null)
                  CollectionUtilities.addAll(collection, new Object[] { context });
            }

            if (object instanceof IDerivableSource)
            {
               CollectionUtilities.addAll(collection, ((IDerivableSource)object).getDerivables(false));

               for (IDerivable derivable : ((IDerivableSource)object).getDerivables(false))
               {
                  DerivationContext context = derivable.getDerivationContext();

                  if (context != null)
                     CollectionUtilities.addAll(collection, new Object[] { context });
               }
            }
         }
   }
}
