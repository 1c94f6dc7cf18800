// Stand-in for the host renderer's local edits of a selection, written from the plug-in's calls.
package org.corebounce.lib3d2.ui;

public interface ILocalEdits {
	/** The tree keys of the selected shape-tree leaves. */
	java.util.Collection<String> getSelectedLeafes();
}
