// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph.utilities;

import org.corebounce.graph.IGraphRenderer;
import org.corebounce.ui.Managed;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPartSite;

public final class GraphUtilities {
	private GraphUtilities() {}

	/** Gives control a context menu (kept in menuMgr) that plug-ins add to under the site's id, over the site's selection (else the graph viewer's). */
	public static void setupContextMenu(IWorkbenchPartSite site, Managed<MenuManager> menuMgr, Control control, IGraphRenderer renderer) {
		menuMgr.disposeManaged();
		final MenuManager mgr = new MenuManager(null, site == null ? null : site.getId());
		mgr.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menuMgr.set(mgr);
		control.setMenu(mgr.createContextMenu(control));
		final ISelectionProvider selection = site == null ? null
				: site.getSelectionProvider() != null ? site.getSelectionProvider() : renderer instanceof ISelectionProvider ? (ISelectionProvider) renderer : null;
		if (selection != null)
			site.registerContextMenu(mgr, selection);
	}
}
