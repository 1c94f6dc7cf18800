// Stand-in for the host's UI framework, written from the plug-in's calls: a shelf of collapsible items.
package org.corebounce.ui.pshelf;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/** Items stacked vertically, each a header above its body. */
public class PShelf extends Composite {
	final List<PShelfItem> items = new ArrayList<>();

	public PShelf(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
	}

	public PShelfItem[] getItems() {
		return items.toArray(new PShelfItem[0]);
	}
}
