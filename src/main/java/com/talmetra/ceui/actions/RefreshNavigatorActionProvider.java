/*
 * Extends the resource management provider so that the navigator's refresh runs the workspace-wide
 * RefreshWorkspaceAction. That action is created lazily the first time the action bars are filled.
 */
package com.talmetra.ceui.actions;

import com.talmetra.ceui.Activator;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.navigator.resources.actions.ResourceMgmtActionProvider;

// Contributes no context menu entries and installs a workspace refresh as the global refresh handler.
public class RefreshNavigatorActionProvider extends ResourceMgmtActionProvider
{
   private RefreshWorkspaceAction refreshAction = null;

   @Override
   public void fillContextMenu(IMenuManager menu)
   {
   }

   @Override
   public void fillActionBars(IActionBars actionBars)
   {
      actionBars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), getRefreshAction());
   }

   private RefreshWorkspaceAction getRefreshAction()
   {
      try
      {
         // The action is created once and reused. If creation throws, the field stays null and the
         // next call tries again.
         if (refreshAction == null)
            refreshAction = new RefreshWorkspaceAction(WorkbenchUtilities.getActiveWorkbenchWindow());

         return refreshAction;
      }
      catch (Exception exception)
      {
         Activator.getDefault().log.warning("Could not create Workbench Refresh action.", exception);

         // In that case null is passed on as the refresh handler.
         return null;
      }
   }
}
