// Stand-in for the host framework's scriptable wizard, written from the plug-in's calls.
package org.corebounce.script;

import org.eclipse.core.resources.IFile;

public interface IScriptableWizard {
	/** The file the wizard was started on (by a script or a selection), or null. */
	IFile getSelectedFile();
}
