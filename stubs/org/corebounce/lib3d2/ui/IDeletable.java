// Stand-in for the host renderer's UI helpers, written from the plug-in's calls.
package org.corebounce.lib3d2.ui;

/** A selectable thing that deletes itself: doDelete answers what undoDelete needs to bring it back. */
public interface IDeletable {
	Object doDelete();

	void undoDelete(Object data);
}
