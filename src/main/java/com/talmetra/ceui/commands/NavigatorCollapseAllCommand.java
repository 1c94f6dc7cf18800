package com.talmetra.ceui.commands;

import com.talmetra.ceui.views.Navigator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Implements "collapse all" for the navigator view menu.
 * 
 */
public class NavigatorCollapseAllCommand implements IViewActionDelegate
{
    /**
     * Collapses every node in the navigator tree; does nothing when no navigator view is found.
     */
    @Override
    public void run(IAction action)
    {
        Navigator navigator = Navigator.findNavigator();
        if (navigator != null) {
            navigator.getCommonViewer().collapseAll();
        }
    }

    // implement but leave empty
    @Override
    public void selectionChanged(IAction action, ISelection selection)
    {
    }

    // implement but leave empty
    @Override
    public void init(IViewPart view)
    {
    }

}
