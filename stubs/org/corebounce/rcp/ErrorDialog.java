// Stand-in for the host framework's error dialogs, written from the plug-in's calls: hands on to JFace's MessageDialog.
package org.corebounce.rcp;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class ErrorDialog {
	private ErrorDialog() {}

	public static void openError(Shell shell, String title, String message) {
		MessageDialog.openError(shell, title, message);
	}

	/** Shows the warning on the display thread (from any thread) and waits until it is closed. */
	public static void showWarningDialog(String message) {
		Display display = Display.getDefault();
		display.syncExec(() -> MessageDialog.openWarning(display.getActiveShell(), "Warning", message));
	}
}
