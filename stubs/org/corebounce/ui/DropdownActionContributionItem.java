// Stand-in for the host framework's drop-down contribution, written from the plug-in's calls: a pressed
// drop-down button shows its menu too (not only the arrow).
package org.corebounce.ui;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DropdownActionContributionItem extends ActionContributionItem {
	public DropdownActionContributionItem(IAction action) {
		super(action);
	}

	@Override
	public void fill(ToolBar parent, int index) {
		super.fill(parent, index);
		if (getWidget() instanceof ToolItem) {
			final ToolItem item = (ToolItem) getWidget();
			item.addListener(SWT.Selection, e -> {
				if (e.detail == SWT.ARROW || getAction().getMenuCreator() == null)
					return;
				final Menu menu = getAction().getMenuCreator().getMenu(parent);
				final Rectangle b = item.getBounds();
				final Point p = parent.toDisplay(b.x, b.y + b.height);
				menu.setLocation(p);
				menu.setVisible(true);
			});
		}
	}
}
