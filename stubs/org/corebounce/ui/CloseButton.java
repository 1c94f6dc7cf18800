// Stand-in for the host framework's close button, written from the plug-in's calls: a flat push button with a cross.
package org.corebounce.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class CloseButton extends Button {
	public CloseButton(Composite parent, int style) {
		super(parent, style | SWT.PUSH | SWT.FLAT);
		setText("\u00d7");
	}

	@Override
	protected void checkSubclass() {
	}
}
