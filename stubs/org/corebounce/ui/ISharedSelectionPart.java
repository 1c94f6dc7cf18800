// Stand-in for the host framework's UI helpers, written from the plug-in's calls.
package org.corebounce.ui;

/** A part whose selection is shared with the other parts under the same key. */
public interface ISharedSelectionPart {
	String getSharedSelectionKey();
}
