// Stand-in for the host renderer's quad node, written from the plug-in's calls.
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.math.Vector3Df;

/**
 * The constructor copies the first four given corners, the frame and wireframe flags are kept
 * separately, and the local bounds span the four corners.
 */
public class C3DQuad extends C3DLeaf {
	private final float[][] points = new float[4][3];
	private final boolean frame;
	private C3DColor color;

	/** frame: only the outline. */
	public C3DQuad(float[][] points, boolean frame) {
		super("quad");
		for (int i = 0; i < 4; i++) setPoint(i, points[i][0], points[i][1], points[i][2]);
		this.frame = frame;
	}

	public void setPoint(int i, float x, float y, float z) {
		points[i][0] = x; points[i][1] = y; points[i][2] = z;
	}

	public Vector3Df getPoint(int i) { return new Vector3Df(points[i]); }
	public void setColor(C3DColor color) { this.color = color; }
	public C3DColor getColor() { return color; }
	public boolean isFrame() { return frame; }

	private boolean wireframe;

	/** Drawn as outline only (else filled). */
	public void setWireframe(boolean wireframe) { this.wireframe = wireframe; }
	public boolean isWireframe() { return wireframe; }

	@Override
	public org.corebounce.lib3d2.C3DBoundingBox getLocalBoundingBox() {
		final org.corebounce.lib3d2.C3DBoundingBox bb = new org.corebounce.lib3d2.C3DBoundingBox();
		for (float[] p : points)
			bb.add(p[0], p[1], p[2]);
		return bb;
	}
}
