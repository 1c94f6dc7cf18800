// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObject;

/** The view of a graph-model node: its place in the layout (a unit box), visibility and collapsed state (a new one is collapsed). */
public class GVNode implements IC3DObject {
	private final IGMNode gmNode;
	private boolean visible = true, collapsed = true;
	private float x, y;

	public GVNode(IGMNode gmNode) {
		this.gmNode = gmNode;
	}

	public IGMNode getGMNode() { return gmNode; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isCollapsed() { return collapsed; }
	public void setCollapsed(boolean collapsed) { this.collapsed = collapsed; }

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		return new C3DBoundingBox(x, y, 0, x + 1, y + 0.5f, 0);
	}

	@Override
	public String toString() {
		return String.valueOf(gmNode);
	}
}
