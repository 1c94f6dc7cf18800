// Stand-in for the host renderer's 3D line segment (a snap feature line), written from the plug-in's calls.
package org.corebounce.lib3d2;

import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Vector3Df;

public class Line3Df implements IC3DIntersectableObject, IC3DVertexProvider {
	private final Vector3Df v0, v1;

	public Line3Df(Vector3Df v0, Vector3Df v1) {
		this.v0 = v0.vec();
		this.v1 = v1.vec();
	}

	public Vector3Df getV0() { return v0; }
	public Vector3Df getV1() { return v1; }

	/** The unit direction from v0 to v1 (a new vector). */
	public Vector3Df getDir() {
		return v1.sub(v0).normalize();
	}

	public Vector3Df getCenter() {
		return v0.add(v1).mul(0.5f);
	}

	/** false for a point (both ends the same). */
	public boolean isValidLine() {
		return v0.distanceSquared(v1) > 1e-12f;
	}

	@Override public int getVertexCount() { return 2; }

	@Override
	public void copyVertices(float[] dst, int offset) {
		System.arraycopy(v0.c, 0, dst, offset, 3);
		System.arraycopy(v1.c, 0, dst, offset + 3, 3);
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		return new C3DBoundingBox().add(v0.x(), v0.y(), v0.z()).add(v1.x(), v1.y(), v1.z());
	}

	/** The point of the line nearest the ray, when it lies in the frustum. */
	@Override
	public void getRayIntersection(C3DContext context, float[] frustumMat, IntersectionModeRay mode, Vector3Df orig, Vector3Df dir, RayIntersectionResult result) {
		Vector3Df p;
		if (isValidLine()) {
			IntersectionUtilities.SegmentSegment3DResult r = IntersectionUtilities.segmentSegment3D(v0, v1, orig, orig.add(dir.mul(1e7f)), null);
			p = r.p0.vec();
		} else {
			p = v0.vec();
		}
		if (frustumMat != null && !OverlapUtilities.pointFrustum3D(frustumMat, p)) return;
		Vector3Df onRay = GeometryUtilities.closestPointOnLine(orig, dir, p);
		result.add(this, RayIntersectionResult.computeDistance(orig, dir, onRay), p);
	}

	@Override
	public String toString() {
		return "Line" + v0 + "-" + v1;
	}
}
