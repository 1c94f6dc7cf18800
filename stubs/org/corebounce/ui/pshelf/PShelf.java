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
		addListener(org.eclipse.swt.SWT.Dispose, e -> removeAllItems());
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
		for (int i = 0; i < all.length; i++)
			if (all[i].isExpanded() != open.get(i)) {
				all[i].setExpanded(open.get(i));
				opened(all[i], open.get(i), false);
			}
		layout(true, true);
	}

	/** The state id under which the open items are kept (see PShelfState). */
	String stateId;
	private final Renderer renderer = new Renderer();
	private final List<org.eclipse.swt.events.ExpandListener> expandListeners = new ArrayList<>();

	/** The colors of the item headers: an open item's header in the selected foreground. */
	public final class Renderer {
		private org.eclipse.swt.graphics.Color foreground, selectedForeground;

		public void setForeground(org.eclipse.swt.graphics.Color color) {
			foreground = color;
			for (PShelfItem item : items) item.setHeaderForeground(colorOf(item));
		}

		public void setSelectedForeground(org.eclipse.swt.graphics.Color color) {
			selectedForeground = color;
			for (PShelfItem item : items) item.setHeaderForeground(colorOf(item));
		}

		org.eclipse.swt.graphics.Color colorOf(PShelfItem item) {
			return item.isExpanded() ? selectedForeground : foreground;
		}
	}

	public Renderer getRenderer() {
		return renderer;
	}

	/** Told of each item opened (itemExpanded) or closed (itemCollapsed), the item as the event's item. */
	public void addExpandListener(org.eclipse.swt.events.ExpandListener listener) {
		expandListeners.add(listener);
	}

	/** The item was opened or closed; one the user opened or closed changes the stored state. */
	void opened(PShelfItem item, boolean open, boolean byUser) {
		item.setHeaderForeground(renderer.colorOf(item));
		org.eclipse.swt.widgets.Event event = new org.eclipse.swt.widgets.Event();
		event.widget = this;
		event.display = getDisplay();
		event.item = item;
		for (org.eclipse.swt.events.ExpandListener l : new ArrayList<>(expandListeners)) {
			if (open) l.itemExpanded(new org.eclipse.swt.events.ExpandEvent(event));
			else l.itemCollapsed(new org.eclipse.swt.events.ExpandEvent(event));
		}
		layout(true, true);
		if (byUser)
			PShelfState.storeCurrentSelectionState(this);
	}
}
