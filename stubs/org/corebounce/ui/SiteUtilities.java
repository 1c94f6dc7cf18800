// Stand-in for the host framework's part-site helpers, written from the plug-in's calls.
package org.corebounce.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.handlers.IHandlerService;

public final class SiteUtilities {
	private SiteUtilities() {}

	/** Activates the action as the site's handler of its command (action definition id), so the command's key runs it. */
	public static void registerAction(IWorkbenchSite site, IAction action) {
		IHandlerService handlers = site.getService(IHandlerService.class);
		if (handlers != null && action.getActionDefinitionId() != null)
			handlers.activateHandler(action.getActionDefinitionId(), new ActionHandler(action));
	}

	/** Makes the site's global undo / redo act on the operations of the model (an undo context). */
	public static void addUndoRedo(org.eclipse.ui.IViewSite site, Object model) {
		if (site == null || !(model instanceof org.eclipse.core.commands.operations.IUndoContext) || !org.eclipse.ui.PlatformUI.isWorkbenchRunning())
			return;
		org.eclipse.core.commands.operations.IUndoContext context = (org.eclipse.core.commands.operations.IUndoContext) model;
		org.eclipse.ui.IActionBars bars = site.getActionBars();
		bars.setGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.UNDO.getId(), new org.eclipse.ui.operations.UndoActionHandler(site, context));
		bars.setGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.REDO.getId(), new org.eclipse.ui.operations.RedoActionHandler(site, context));
		bars.updateActionBars();
	}

	/** As for a view: the editor's global undo / redo act on the model's operations. */
	public static void addUndoRedo(org.eclipse.ui.IEditorSite site, Object model) {
		if (site == null || !(model instanceof org.eclipse.core.commands.operations.IUndoContext) || !org.eclipse.ui.PlatformUI.isWorkbenchRunning())
			return;
		org.eclipse.core.commands.operations.IUndoContext context = (org.eclipse.core.commands.operations.IUndoContext) model;
		org.eclipse.ui.IActionBars bars = site.getActionBars();
		bars.setGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.UNDO.getId(), new org.eclipse.ui.operations.UndoActionHandler(site, context));
		bars.setGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.REDO.getId(), new org.eclipse.ui.operations.RedoActionHandler(site, context));
		bars.updateActionBars();
	}

	public static void removeUndoRedo(org.eclipse.ui.IEditorSite site) {
		if (site == null)
			return;
		org.eclipse.ui.IActionBars bars = site.getActionBars();
		bars.setGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.UNDO.getId(), null);
		bars.setGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.REDO.getId(), null);
		bars.updateActionBars();
	}

	public static void removeUndoRedo(org.eclipse.ui.IViewSite site) {
		if (site == null || !org.eclipse.ui.PlatformUI.isWorkbenchRunning())
			return;
		org.eclipse.ui.IActionBars bars = site.getActionBars();
		bars.setGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.UNDO.getId(), null);
		bars.setGlobalActionHandler(org.eclipse.ui.actions.ActionFactory.REDO.getId(), null);
		bars.updateActionBars();
	}

	/** The view's id with its secondary id ("id:secondary"), the element id of its part. */
	public static String getCompleteId(org.eclipse.ui.IViewSite site) {
		return site.getSecondaryId() == null ? site.getId() : site.getId() + ":" + site.getSecondaryId();
	}
}
