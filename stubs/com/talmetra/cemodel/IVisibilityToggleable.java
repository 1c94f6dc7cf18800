// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import org.eclipse.swt.widgets.TreeItem;

/** A scene element that can be shown or hidden; the tree item (may be null) is the one clicked. */
public interface IVisibilityToggleable {
	boolean isVisible();

	void toggleVisibility(TreeItem item);
}
