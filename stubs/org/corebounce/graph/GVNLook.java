// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

import org.corebounce.lib3d2.C3DColor;

/** The colors graph nodes are drawn with. */
public class GVNLook {
	public C3DColor nodeColor = new C3DColor(0.8f, 0.8f, 0.8f);
	public C3DColor selectedColor = new C3DColor(1f, 0.6f, 0.2f);
	public C3DColor edgeColor = new C3DColor(0.5f, 0.5f, 0.5f);
}
