// Stand-in for the host framework's scriptable import wizard, written from the plug-in's calls.
package org.corebounce.script;

import java.util.Collection;

/** An import wizard (contributed to org.eclipse.ui.importWizards) a script can run on a file. */
public interface IScriptableImportWizard extends IScriptableWizard, org.eclipse.ui.IImportWizard {
	/** Whether the wizard imports the file (by its path). */
	boolean canHandle(String file);

	/** What the last import made. */
	Collection<?> getResult();
}
