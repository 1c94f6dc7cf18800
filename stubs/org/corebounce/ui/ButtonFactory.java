// Stand-in for the host's SWT helpers, written from the plug-in's calls: creates the plug-in's kinds of buttons (real
// SWT buttons: toggles are check-style buttons), each in a composite of its own.
package org.corebounce.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public final class ButtonFactory {
	public enum ButtonType {
		ADD(SWT.PUSH, "+"), BOOLEAN_TOGGLE(SWT.CHECK, null), BOOLEAN_LOCK(SWT.TOGGLE, "Lock"), BOOLEAN_PICKER(SWT.TOGGLE, "Pick"),
		BOOLEAN_RESOLUTION_LINK(SWT.TOGGLE, "Link");

		final int style;
		final String text;

		ButtonType(int style, String text) {
			this.style = style;
			this.text = text;
		}
	}

	private ButtonFactory() {}

	/** The button sits in a composite of its own (callers lay out getParent()), laid out in the parent's grid. */
	public static Button createButton(Composite parent, ButtonType type) {
		Composite wrapper = new Composite(parent, SWT.NONE);
		org.eclipse.swt.layout.GridLayout layout = new org.eclipse.swt.layout.GridLayout();
		layout.marginWidth = layout.marginHeight = 0;
		wrapper.setLayout(layout);
		if (parent.getLayout() instanceof org.eclipse.swt.layout.GridLayout)
			wrapper.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		Button b = new Button(wrapper, type.style);
		if (type.text != null) b.setText(type.text);
		b.setLayoutData(new org.eclipse.swt.layout.GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		return b;
	}
}
