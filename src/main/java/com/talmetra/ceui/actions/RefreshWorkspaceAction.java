/*
 * Workbench action that refreshes the entire workspace from its root and then flushes every client
 * cache entry. It shows a busy cursor while it works and reports failures through the status
 * manager. Its label and icon come from the plugin's message and image registries, and its id
 * comes from its class.
 */
package com.talmetra.ceui.actions;

import com.esri.prt.clients.ce.CEClient;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.Exec;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RefreshWorkspaceAction extends Action implements ActionFactory.IWorkbenchAction
{
   public RefreshWorkspaceAction(IWorkbenchWindow window)
   {
      super(I18N.REFRESH_WORKSPACE.value(), ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/refresh_workspace.png"));

      setId(IDUtilities.id(getClass()));
   }

   @Override
   public void run()
   {
      // Runs on the calling thread behind a busy cursor. The refresh is synchronous, so the cache
      // flush follows a complete refresh. Any Throwable from either step is logged and shown.
      BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
         @Override
         public void run()
         {
            try
            {
               WorkspaceResources.refresh(WorkspaceResources.getWorkspaceRoot(), Exec.SYNC);
               CEClient.flushAllCacheEntries();
            }
            catch (Throwable throwable)
            {
               // The status uses the action's label as its message and wraps the throwable. LOG |
               // SHOW both records the failure and displays it to the user.
               StatusManager.getManager().handle(new Status(IStatus.ERROR, Activator.ID, I18N.REFRESH_WORKSPACE.value(), throwable),
                  StatusManager.LOG | StatusManager.SHOW);
            }
         }
      });
   }

   /**
    * No resources are held, so disposal has nothing to release.
    */
   @Override
   public void dispose()
   {
   }
}
