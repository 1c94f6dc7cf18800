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

	public boolean isOpen(PShelfItem item) {
		return item.isExpanded();
	}

	/** Lays the item out again after its content changed. */
	public void itemChanged(PShelfItem item) {
		item.getBody().layout(true, true);
		layout(true, true);
	}

	private String id;

	/** id: the name under which the shelf's open state is kept. */
	public PShelf(Composite parent, int style, String id) {
		this(parent, style);
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void removeAllItems() {
		for (PShelfItem item : getItems()) item.dispose();
	}

	/** Opens the items whose index is set, closes the others. */
	public void setOpenIndices(java.util.BitSet open) {
		PShelfItem[] all = getItems();
		for (int i = 0; i < all.length; i++) all[i].setExpanded(open.get(i));
		layout(true, true);
	}
}
