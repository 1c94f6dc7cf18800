// Stand-in for the host's tool handles, written from the plug-in's calls: the axes of move and scale handles.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DColor;

public enum UI3DMoveAxis {
	X(0, new C3DColor(0.9f, 0.2f, 0.2f)), Y(1, new C3DColor(0.2f, 0.8f, 0.2f)), Z(2, new C3DColor(0.2f, 0.4f, 0.95f)), FREE(-1, new C3DColor(0.9f, 0.9f, 0.9f));

	/** The basis axis (0, 1, 2), -1 for all. */
	public final int index;
	public final C3DColor color;

	UI3DMoveAxis(int index, C3DColor color) {
		this.index = index;
		this.color = color;
	}
}
