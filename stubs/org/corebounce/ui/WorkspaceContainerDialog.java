// Stand-in for the host's UI framework, written from the plug-in's calls: choose a workspace folder.
package org.corebounce.ui;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/** Shows the workspace's folders; initial is preselected. */
public class WorkspaceContainerDialog {
	private final ContainerSelectionDialog dialog;

	public WorkspaceContainerDialog(Shell shell, IContainer root, IContainer initial, boolean allowNew, String title) {
		dialog = new ContainerSelectionDialog(shell, initial != null ? initial : root, allowNew, title);
		dialog.setTitle(title);
	}

	/** Opens the dialog; the chosen folder's workspace path as text, null when cancelled. */
	public String openAndGetResult() {
		if (dialog.open() != Window.OK || dialog.getResult() == null || dialog.getResult().length == 0)
			return null;
		return ((IPath) dialog.getResult()[0]).toString();
	}
}
