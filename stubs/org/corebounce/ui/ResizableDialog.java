// Stand-in for the host framework's dialogs, written from the plug-in's calls: a resizable JFace dialog.
package org.corebounce.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public class ResizableDialog extends Dialog {
	public ResizableDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	/** The size the dialog opens with; null for the size its contents need. */
	protected Point getDefaultSize() {
		return null;
	}

	@Override
	protected Point getInitialSize() {
		Point size = getDefaultSize();
		return size != null ? size : super.getInitialSize();
	}
}
