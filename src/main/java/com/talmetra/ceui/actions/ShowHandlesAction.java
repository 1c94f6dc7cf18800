/*
 * Checkbox action that switches the use of handles on or off. run() flips the useHandles flag in
 * the current model's _MODEL_ preference store and sets the persistence of handleTool to match.
 */
package com.talmetra.ceui.actions;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.I18N;

import org.corebounce.lib3d2.ui.tools.ToolRegistry;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class ShowHandlesAction extends Action
{
   public ShowHandlesAction()
   {
      super(I18N.HANDLES.value(), IAction.AS_CHECK_BOX);
   }

   @Override
   public void run()
   {
      CEModel model = CEModelProvider.getDefault().getCurrentModel();

      if (model == null)
         return;

      // Example: with no stored flag, hasHandles defaults to true, so the first run stores false
      // and makes the tool non-persistent.
      boolean useHandles = !hasHandles();

      PreferencesUtilities.set(model.getStore("_MODEL_"), "useHandles", useHandles);

      ToolRegistry.getDefault().getTool("handleTool").setPersistence(useHandles ? ITool.PersistenceState.PERSISTENT : ITool.PersistenceState.NOT_PERSISTENT);
   }

   private static boolean hasHandles()
   {
      // Assumes there is a current model; both callers check for null first.
      return PreferencesUtilities.getBoolean(CEModelProvider.getDefault().getCurrentModel().getStore("_MODEL_"), "useHandles", true);
   }

   @Override
   public boolean isChecked()
   {
      if ((CEModelProvider.getDefault().getCurrentModel() != null) && hasHandles())
         return true;

      return false;
   }
}
