// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

/** A label that opens and closes (shown with a triangle before its text) when clicked; listeners are told after it toggled. */
public class ToggleLabel extends Hyperlink {
	private static final String OPEN = "\u25be ", CLOSED = "\u25b8 ";

	private boolean expanded;
	private String text = "";

	public ToggleLabel(Composite parent, int style) {
		super(parent, style);
		super.setText(CLOSED);
		addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				setExpanded(!expanded);
			}
		});
	}

	/** The width of the triangle before the text. */
	public static int getToggleWidth() {
		return 12;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		super.setText((expanded ? OPEN : CLOSED) + text);
	}

	@Override
	public void setText(String text) {
		this.text = text == null ? "" : text;
		super.setText((expanded ? OPEN : CLOSED) + this.text);
	}

	@Override
	public String getText() {
		return text;
	}
}
