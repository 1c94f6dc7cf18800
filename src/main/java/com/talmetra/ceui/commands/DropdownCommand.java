/*
 * Turns a command on a toolbar item into a click on that item's dropdown arrow.
 */
package com.talmetra.ceui.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Generic handler to open a dropdown menu of the tool item that triggered the command.
 */
public class DropdownCommand extends
    AbstractHandler {
    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        // Each guard returns null silently, so the command does nothing unless it was triggered by
        // an SWT event from a ToolItem.
        if (event == null) {
            return null;
        }
        if (!(event.getTrigger() instanceof Event)) {
            return null;
        }
        final Event e = (Event)event.getTrigger();
        if (!(e.widget instanceof ToolItem)) {
            return null;
        }
        final ToolItem item = (ToolItem)e.widget;

        // SWT.ARROW in detail marks an arrow click, and x,y give the item's bottom-left corner.
        // For example, bounds (40,0,24,22) give (40,22), where listeners can open the menu.
        final Event ev = new Event();
        ev.button = 1;
        ev.widget = item;
        ev.detail = SWT.ARROW;
        ev.x = item.getBounds().x;
        ev.y = item.getBounds().y + item.getBounds().height;
        item.notifyListeners(SWT.Selection, ev);

        return null;
    }
}
