// Stand-in for the host's workbench actions, written from the plug-in's calls: shows a view (by its id) in the active
// workbench page and keeps the part it opened.
package org.corebounce.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class ShowViewAction extends Action {
	private final String viewId;
	private IWorkbenchPart lastOpenedView;

	public ShowViewAction(String viewId) {
		this.viewId = viewId;
	}

	public static ShowViewAction getAction(String viewId) {
		return new ShowViewAction(viewId);
	}

	@Override
	public void run() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null)
			return;
		try {
			lastOpenedView = page.showView(viewId);
		} catch (PartInitException e) {
			org.eclipse.core.runtime.Platform.getLog(ShowViewAction.class).log(e.getStatus());
		}
	}

	/** The view the last run opened, or null. */
	public IWorkbenchPart getLastOpenedView() {
		return lastOpenedView;
	}
}
