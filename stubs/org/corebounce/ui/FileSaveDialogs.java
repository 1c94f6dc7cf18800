// Stand-in for the host framework's save prompts, written from the plug-in's calls: real JFace message dialogs.
package org.corebounce.ui;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISaveablePart2;

public final class FileSaveDialogs {
	private FileSaveDialogs() {}

	/** Asks whether to save the named file: ISaveablePart2.YES, NO or (with cancel) CANCEL. */
	public static int promptForSave(Shell shell, boolean cancel, String title, String name) {
		String[] buttons = cancel ? new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }
				: new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL };
		int answer = new MessageDialog(shell, title, null, "'" + name + "' has been modified. Save changes?", MessageDialog.QUESTION, buttons, 0).open();
		return answer == 0 ? ISaveablePart2.YES : answer == 1 ? ISaveablePart2.NO : ISaveablePart2.CANCEL;
	}

	/** 0 when the file may be written: it does not exist yet, or the user agreed to replace it. */
	public static int promptForOverwrite(Shell shell, File file, String title) {
		if (file == null || !file.exists())
			return 0;
		return MessageDialog.openQuestion(shell, title, "'" + file.getName() + "' already exists. Replace it?") ? 0 : 1;
	}
}
