/*
 * Opens a pop-up menu under the toolbar item that triggered the command. The menu is filled from
 * the menu contributions whose id arrives as a command parameter.
 */
package com.talmetra.ceui.commands;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.menus.IMenuService;

public class ShowPopupMenuCommand extends AbstractHandler
{
	private static final String MENU_ID_PARAMETER = "com.talmetra.ceui.commands.showPopupMenu.menuId";
	
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		// Only an SWT event raised by a ToolItem can be placed; every other trigger returns
		// without showing a menu.
		if (event == null || !(event.getTrigger() instanceof Event))
			return null;
		
		Event trigger = (Event) event.getTrigger();
		if (!(trigger.widget instanceof ToolItem))
			return null;

		final ToolItem item = (ToolItem)trigger.widget;

		final MenuManager menuManager = new MenuManager();
		IMenuService menuService = (IMenuService)WorkbenchUtilities.getService(null, IMenuService.class);
		// The menu id comes from the command's parameter map; whatever contributions are
		// registered under that id fill the menu.
		menuService.populateContributionManager(menuManager, (String)event.getParameters().get(MENU_ID_PARAMETER));

		final Menu menu = menuManager.createContextMenu(item.getParent());

		// show the menu just below the tool item:
		final Rectangle parentRectangle = item.getBounds();
		// The item bounds are in the toolbar's coordinates, so the bottom-left corner is mapped to
		// display coordinates. For example, an item at y=4 with height 22 puts the menu at toolbar
		// y=26.
		final Point displayLocation = menu.getDisplay().map(item.getParent(), null, parentRectangle.x, parentRectangle.y + parentRectangle.height);
		menu.setLocation(displayLocation);
		menu.setVisible(true);

		return null;
	}
}
