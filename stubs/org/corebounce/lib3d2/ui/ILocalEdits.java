// Stand-in for the host renderer's local edits of a selection, written from the plug-in's calls.
package org.corebounce.lib3d2.ui;

public interface ILocalEdits {
	/** The tree keys of the selected shape-tree leaves. */
	java.util.Collection<String> getSelectedLeafes();

	/** The locally edited value of the attribute (by its name with style) at the selected node, or null. */
	Object getValue(String attribute);

	/** True when the attribute is edited somewhere in the shape tree. */
	boolean hasEditLocations(String attribute);

	/** True when the attribute's edit applies to the whole shape. */
	boolean isGlobal(String attribute);

	boolean hasEditsAbove(String attribute);

	boolean hasEditsHere(String attribute);

	boolean hasEditsBelow(String attribute);

	/** True when the selection lies below the node the attribute is edited at. */
	boolean isBelowSelection(String attribute);

	/** The rule paths of the edits of the attribute to delete: those at the selection (here) or also below it. */
	java.util.Collection<String> findHighlightedLocalEditsToDelete(boolean here, String attribute);

	/** Told of an attribute value set while local edits are active (property name: the attribute). */
	void propertyChange(java.beans.PropertyChangeEvent event);
}
