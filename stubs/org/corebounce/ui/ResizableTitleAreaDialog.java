// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/** A title-area dialog that can be resized; it opens at least as large as getDefaultSize. */
public class ResizableTitleAreaDialog extends TitleAreaDialog {
	public ResizableTitleAreaDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	protected Point getDefaultSize() {
		return new Point(500, 400);
	}

	@Override
	protected Point getInitialSize() {
		Point preferred = super.getInitialSize();
		Point size = getDefaultSize();
		return new Point(Math.max(preferred.x, size.x), Math.max(preferred.y, size.y));
	}
}
