// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui.pshelf;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ExpandableComposite;

/** One item of a shelf: a collapsible header with a body composite. */
public class PShelfItem {
	private final PShelf shelf;
	private final ExpandableComposite frame;
	private final Composite body;

	public PShelfItem(PShelf shelf, int style) {
		this.shelf = shelf;
		frame = new ExpandableComposite(shelf, style, ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED);
		frame.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		body = new Composite(frame, SWT.NONE);
		body.setLayout(new GridLayout(1, false));
		frame.setClient(body);
		shelf.items.add(this);
	}

	public Composite getBody() {
		return body;
	}

	public void setText(String text) {
		frame.setText(text);
	}

	public boolean isDisposed() {
		return frame.isDisposed();
	}

	public void dispose() {
		shelf.items.remove(this);
		frame.dispose();
	}
}
