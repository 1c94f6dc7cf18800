// Stand-in for the host renderer's polyline node, written from the plug-in's calls.
package org.corebounce.lib3d2.leaf;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.math.Vector3Df;

public class C3DLine extends C3DLeaf {
	private final List<Vector3Df> points = new ArrayList<>();
	private final boolean closed;
	private C3DColor color;

	public C3DLine(boolean closed) {
		super("line");
		this.closed = closed;
	}

	public void clear() { points.clear(); }

	/** Adds a point (null points are skipped). */
	public void add(Vector3Df p) { if (p != null) points.add(p.vec()); }

	public int size() { return points.size(); }
	public Vector3Df getVec(int i) { return points.get(i); }
	public boolean isClosed() { return closed; }
	public void setColor(C3DColor color) { this.color = color; }
	public C3DColor getColor() { return color; }
}
