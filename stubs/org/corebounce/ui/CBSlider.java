// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** A slider composite around the control whose value it edits (its first child, the target). */
public class CBSlider extends Composite {
	public CBSlider(Composite parent, int style) {
		super(parent, style);
	}

	/** The control the slider edits; null while it has none. */
	public Control getTarget() {
		Control[] children = getChildren();
		return children.length == 0 ? null : children[0];
	}
}
