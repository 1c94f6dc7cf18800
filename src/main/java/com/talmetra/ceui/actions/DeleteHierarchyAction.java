/*
 * Deletes the current model's selected scene elements, or the objects hovered in the focused 3D
 * view when the active part has no selection. Selected derivation contexts of static models are
 * replaced by the models themselves, and locked objects are dropped. The remaining objects go to
 * one committed delete operation. Layer groups are also removed from the tree adapter before its
 * changes are committed, and in a model editor an added change is recorded and committed.
 */
package com.talmetra.ceui.actions;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.UIDerivationContext;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class DeleteHierarchyAction extends CEAction
{
   public DeleteHierarchyAction()
   {
      setActionDefinitionId(ActionFactory.DELETE.getCommandId());
   }

   @Override
   public boolean isEnabled()
   {
      boolean enabled = super.isEnabled();

      if (!enabled)
      {
         // Also enabled while objects are hovered in the 3D view

         List<IC3DObject> hoverObjects = getHoverObjects();

         if ((hoverObjects != null) && (hoverObjects.size() > 0))
            return true;
      }

      return enabled;
   }

   @Override
   public void run()
   {
      IWorkbenchPart part = WorkbenchUtilities.getActivePart();

      if (part == null)
         return;

      // Reads the model from the provider rather than relying on the model field that the delegate
      // callbacks set.
      model = CEModelProvider.getDefault().getCurrentModel();
      CEModelTreeAdapter adapter = CEModel.getCEModelTreeAdapter(model);

      if (model != null)
      {
         Object[] selection = SelectionUtilities.elements(part.getSite().getSelectionProvider().getSelection()).toArray();

         if (selection.length == 0)
         {
            List<IC3DObject> hoverObjects = getHoverObjects();

            if ((hoverObjects != null) && (hoverObjects.size() > 0))
            {
               selection = hoverObjects.toArray();

               // Clears the hover after taking it, so isEnabled no longer reports enabled because
               // of these objects.
               clearHoverObjects();
            }
            else
               return;
         }

         for (int i = 0; i < selection.length; i++)
         {
            // Static models are deleted themselves rather than their derivation context

            if (selection[i] instanceof UIDerivationContext)
            {
               IDerivable derivable = ((UIDerivationContext)selection[i]).getDerivable();

               if (derivable instanceof CEStaticModel)
                  selection[i] = derivable;
            }
         }

         // Example: a selection holding a static model's context and a locked object yields only
         // the static model. If every element is locked, the list is empty and no delete runs, but
         // the adapter commit below still happens.
         List<Object> objects = new ArrayList<Object>(selection.length);

         for (int i = 0; i < selection.length; i++)
            if (!adapter.isLockedObject(selection[i]))
               objects.add(selection[i]);

         if (objects.size() > 0)
         {
            EditOperations.deleteSceneSelection(OperationManager.OP.COMMIT, model, part, new EditOperations.DeleteSceneElementState(model, objects.toArray()));
         }

         // Layer groups also have to be removed from the tree adapter itself.
         for (Object object : objects)
            if (object instanceof CELayerGroup)
               adapter.removeElement(object);

         adapter.commitChanges();

         if (part instanceof CEModelEditor)
         {
            ((CEModelEditor)part).addChange(ChangeCore.Change.ADDED, null, null, null);
            ((CEModelEditor)part).commitChanges();
         }
      }
   }

   List<IC3DObject> getHoverObjects()
   {
      C3DContext context = C3DOnscreen.getFocusContext();

      // Without a focused 3D context nothing is hovered, so null is returned, and the callers
      // treat it like an empty list.
      if (context != null)
         return context.getHoverObjects();

      return null;
   }

   void clearHoverObjects()
   {
      C3DContext context = C3DOnscreen.getFocusContext();

      if (context != null)
         context.setHoverObject(null);
   }
}
