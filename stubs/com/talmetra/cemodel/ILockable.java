// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import org.eclipse.swt.widgets.TreeItem;

/** A scene element that can be locked against editing; the tree item (may be null) is the one clicked. */
public interface ILockable {
	boolean isLocked();

	void setLocked(boolean locked, TreeItem item);
}
