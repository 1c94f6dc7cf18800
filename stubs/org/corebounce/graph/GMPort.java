// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

/** Where edges attach to a node: a point in the node's unit square and a slot index. */
public abstract class GMPort {
	public final float x, y;
	public final int index;

	protected GMPort(float x, float y, int index) {
		this.x = x;
		this.y = y;
		this.index = index;
	}
}
