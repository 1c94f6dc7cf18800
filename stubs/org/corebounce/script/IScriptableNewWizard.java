// Stand-in for the host framework's scriptable new-file wizard, written from the plug-in's calls.
package org.corebounce.script;

/** A new-file wizard a script can run on a workspace path. */
public interface IScriptableNewWizard extends IScriptableWizard {
	/** Whether the wizard makes files of the content type (a MIME type). */
	boolean canHandle(String contentType);
}
