// Stand-in for the host framework's part with a key-binding context, written from the plug-in's calls.
package org.corebounce.ui;

/** A part whose key-binding context is active while it is the active part. */
public interface IPartWithActiveContext {
	/** The element id of the part (the view id with its secondary id). */
	String getKey();

	void activateContext();

	void deactivateContext();
}
