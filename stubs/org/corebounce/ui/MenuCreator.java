// Stand-in for the host framework's menu creator, written from the plug-in's calls: builds a drop-down menu
// afresh each time it opens, from fillMenu.
package org.corebounce.ui;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public abstract class MenuCreator implements IMenuCreator {
	private final boolean refill;
	private MenuManager manager;

	/** refill: whether the menu is built anew each time it is shown (else once). */
	protected MenuCreator(boolean refill) {
		this.refill = refill;
	}

	/** parent: the control the menu belongs to (may be null). */
	protected MenuCreator(Control parent, boolean refill) {
		this(refill);
	}

	protected abstract void fillMenu(IMenuManager mgr);

	@Override
	public Menu getMenu(Control parent) {
		if (manager == null || refill) {
			dispose();
			manager = new MenuManager();
			fillMenu(manager);
		}
		return manager.createContextMenu(parent);
	}

	@Override
	public Menu getMenu(Menu parent) {
		return null;
	}

	@Override
	public void dispose() {
		if (manager != null) {
			manager.dispose();
			manager = null;
		}
	}

	/** A menu item that shows the action (text, image, enabled state) and runs it when chosen. */
	public static org.eclipse.swt.widgets.MenuItem newItem(Menu menu, org.eclipse.jface.action.IAction action) {
		org.eclipse.swt.widgets.MenuItem item = new org.eclipse.swt.widgets.MenuItem(menu, org.eclipse.swt.SWT.PUSH);
		item.setText(action.getText() == null ? "" : action.getText());
		if (action.getImageDescriptor() != null) {
			org.eclipse.swt.graphics.Image image = action.getImageDescriptor().createImage(false);
			if (image != null) {
				item.setImage(image);
				item.addListener(org.eclipse.swt.SWT.Dispose, e -> image.dispose());
			}
		}
		item.setEnabled(action.isEnabled());
		item.addListener(org.eclipse.swt.SWT.Selection, e -> action.run());
		return item;
	}
}
