// Stand-in for the host framework's editor history entry, written from the plug-in's calls.
package org.corebounce.editors;

import org.eclipse.ui.IEditorInput;

public interface IEditorHistoryItem {
	/** The input the editor was opened on. */
	IEditorInput getInput();
}
