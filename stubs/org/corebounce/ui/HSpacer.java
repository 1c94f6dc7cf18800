// Stand-in for the host framework's toolbar spacer, written from the plug-in's calls: an empty gap in a toolbar.
package org.corebounce.ui;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class HSpacer extends ContributionItem {
	private final int width;

	public HSpacer() {
		this(8);
	}

	public HSpacer(int width) {
		this.width = width;
	}

	@Override
	public void fill(ToolBar parent, int index) {
		final ToolItem item = index >= 0 ? new ToolItem(parent, SWT.SEPARATOR, index) : new ToolItem(parent, SWT.SEPARATOR);
		item.setWidth(width);
	}
}
