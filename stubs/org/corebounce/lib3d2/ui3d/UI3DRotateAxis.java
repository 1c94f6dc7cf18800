// Stand-in for the host's tool handles, written from the plug-in's calls: the axes of rotate handles.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DColor;

public enum UI3DRotateAxis {
	X(0, UI3DMoveAxis.X.color), Y(1, UI3DMoveAxis.Y.color), Z(2, UI3DMoveAxis.Z.color);

	public final int index;
	public final C3DColor color;

	UI3DRotateAxis(int index, C3DColor color) {
		this.index = index;
		this.color = color;
	}
}
