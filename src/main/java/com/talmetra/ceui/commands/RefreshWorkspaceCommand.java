/*
 * Runs the global refresh action of the active view. Nothing happens when the active part is not a
 * ViewPart or when that view has no handler for the standard refresh action, so refresh behaviour
 * always comes from the view itself.
 */
package com.talmetra.ceui.commands;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.ui.Activator;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.ViewPart;

/**
 * Workspace refresh command.
 * 
 */
public class RefreshWorkspaceCommand extends AbstractHandler
{
    public static final String ID = IDUtilities.id(RefreshWorkspaceCommand.class);

    static final Log log = Activator.getDefault().log;

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        //  we use the standard refresh function
        IWorkbenchPart part = WorkbenchUtilities.getActivePart();
        // Only ViewPart instances are handled, because the action bars are reached through
        // getViewSite.
        if (part instanceof ViewPart) {
            IViewPart vPart = (ViewPart) part;
            IViewSite viewSite = vPart.getViewSite();
            IActionBars actionBars = viewSite.getActionBars();

            // Looks up the handler this view registered for the standard workbench refresh action
            // id.
            IAction globalRefreshAction = actionBars.getGlobalActionHandler(ActionFactory.REFRESH.getId());

            // A view without a refresh handler yields null, and the command then does nothing.
            if (globalRefreshAction != null) {
                globalRefreshAction.run();
            }
        }
        return null;
    }
}
