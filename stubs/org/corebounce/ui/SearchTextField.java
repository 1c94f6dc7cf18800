// Stand-in for the host framework's search field, written from the plug-in's calls: a native search Text in a composite.
package org.corebounce.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/** Selection listeners get the Text's events: Enter and the cancel icon (detail 1) arrive as default selection. */
public class SearchTextField extends Composite {
	private final Text text;

	public SearchTextField(Composite parent, GridData layoutData) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		setLayoutData(layoutData);
		text = new Text(this, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL | SWT.SINGLE);
		// a cleared search (the cancel icon) reaches the listeners with detail 1
		text.addListener(SWT.DefaultSelection, e -> e.detail = e.detail == SWT.ICON_CANCEL ? 1 : e.detail);
	}

	public void setMessage(String message) {
		text.setMessage(message == null ? "" : message); // null: no message
	}

	public void addSelectionListener(SelectionListener listener) {
		text.addSelectionListener(listener);
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String string) {
		text.setText(string);
	}

	public void addFocusListenerToSearchField(FocusListener listener) {
		text.addFocusListener(listener);
	}
}
