// Stand-in for the host's tool handles, written from the plug-in's calls: the snapping move handle of the reference
// system tool.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.snapper.SnapTargets;

public class MoveSnapHandle extends UI3DSnapMoveHandle {
	private float lineWidth = 1;

	public MoveSnapHandle(SnapTargets targets) {
		super(targets);
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public float getLineWidth() {
		return lineWidth;
	}
}
