// Stand-in for the host framework's combo box, written from the plug-in's calls: an SWT combo.
package org.corebounce.ui;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class CBCombo extends Combo {
	/** The item that shows as a separator line between groups of items. */
	public static final String SEPARATOR = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";

	public CBCombo(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
	}
}
