// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui.pshelf;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/** One item of a shelf (an SWT item, the item of its shelf's expand events): a collapsible header with a body composite; a new item is closed. */
public class PShelfItem extends Item {
	private final PShelf shelf;
	private final ExpandableComposite frame;
	private final Composite body;

	public PShelfItem(PShelf shelf, int style) {
		super(shelf, style);
		this.shelf = shelf;
		frame = new ExpandableComposite(shelf, style, ExpandableComposite.TWISTIE);
		frame.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		body = new Composite(frame, SWT.NONE);
		body.setLayout(new GridLayout(1, false));
		frame.setClient(body);
		body.setVisible(false);
		frame.addExpansionListener(new org.eclipse.ui.forms.events.ExpansionAdapter() {
			@Override
			public void expansionStateChanged(org.eclipse.ui.forms.events.ExpansionEvent e) {
				shelf.opened(PShelfItem.this, e.getState(), true);
			}
		});
		shelf.items.add(this);
		setHeaderForeground(shelf.getRenderer().colorOf(this));
	}

	@Override
	protected void checkSubclass() {
		// an item of the framework's own shelf
	}

	public Composite getBody() {
		return body;
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		frame.setText(text);
	}

	@Override
	public void dispose() {
		if (isDisposed())
			return;
		shelf.items.remove(this);
		if (!frame.isDisposed())
			frame.dispose();
		super.dispose();
	}

	private Composite header;
	private org.eclipse.ui.forms.widgets.Hyperlink link;
	private final java.util.List<Composite> addons = new java.util.ArrayList<>();
	private boolean lightArrows;

	/** The header row beside the twistie: the label link, then the add-on composites. */
	private Composite header() {
		if (header == null) {
			header = new Composite(frame, SWT.NONE);
			header.setLayout(new GridLayout(1, false));
			link = new org.eclipse.ui.forms.widgets.Hyperlink(header, SWT.NONE);
			link.setForeground(frame.getForeground());
			frame.setTextClient(header);
		}
		return header;
	}

	public void setLabelText(String text) {
		header();
		link.setText(text == null ? "" : text);
	}

	public void setLabelTooltip(String text) {
		header();
		link.setToolTipText(text);
	}

	public void addHyperlinkListener(org.eclipse.ui.forms.events.IHyperlinkListener listener) {
		header();
		link.addHyperlinkListener(listener);
	}

	/** The i-th add-on composite (1-based) in the header, created on demand. */
	public Composite getAddon(int i) {
		while (addons.size() < i) {
			Composite c = new Composite(header(), SWT.NONE);
			c.setLayout(new GridLayout(1, false));
			c.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			addons.add(c);
			((GridLayout) header.getLayout()).numColumns = 1 + addons.size();
		}
		return addons.get(i - 1);
	}

	public void setTitleIndent(int indent) {
		((GridData) frame.getLayoutData()).horizontalIndent = indent;
	}

	public void setLightArrows(boolean lightArrows) {
		this.lightArrows = lightArrows;
	}

	public boolean isLightArrows() {
		return lightArrows;
	}

	/** Hidden items take no room in the shelf. */
	public void setVisible(boolean visible) {
		frame.setVisible(visible);
		((GridData) frame.getLayoutData()).exclude = !visible;
		shelf.layout(true, true);
	}

	public PShelf getParent() {
		return shelf;
	}

	boolean isExpanded() {
		return frame.isExpanded();
	}

	void setExpanded(boolean expanded) {
		frame.setExpanded(expanded);
	}

	/** Shows the header text in the color. */
	void setHeaderForeground(org.eclipse.swt.graphics.Color color) {
		frame.setForeground(color);
		if (link != null)
			link.setForeground(color);
	}
}
