// Stand-in for the host's math library, written from the plug-in's calls: computes for real.
package org.corebounce.math;

public final class GeometryUtilities {
	private GeometryUtilities() {}

	/** The mean of the points in v[from, to) (3 floats per point) into out; out is left alone for no points. */
	public static float[] centroid3D(float[] v, int from, int to, float[] out) {
		int n = (to - from) / 3;
		if (n <= 0) return out;
		double x = 0, y = 0, z = 0;
		for (int i = from; i + 2 < to; i += 3) {
			x += v[i]; y += v[i + 1]; z += v[i + 2];
		}
		out[0] = (float) (x / n); out[1] = (float) (y / n); out[2] = (float) (z / n);
		return out;
	}

	/** Signed distance of p to the plane n.x = d. */
	public static float distanceToPlane(Vector3Df n, float d, Vector3Df p) {
		return n.dot(p) - d;
	}

	/** The point of the plane n.x = d (n of unit length) closest to p. */
	public static Vector3Df closestPointOnPlane(Vector3Df n, float d, Vector3Df p) {
		return p.sub(n.mul(distanceToPlane(n, d, p)));
	}

	/** The point of the line through origin with direction dir closest to p. */
	public static Vector3Df closestPointOnLine(Vector3Df origin, Vector3Df dir, Vector3Df p) {
		float l2 = dir.lengthSquared();
		if (l2 == 0) return origin.vec();
		return origin.add(dir.mul(p.sub(origin).dot(dir) / l2));
	}

	/** The point of segment v0-v1 closest to p, into out (new if null). */
	public static Vector3Df closestPointOnSegment(Vector3Df v0, Vector3Df v1, Vector3Df p, Vector3Df out) {
		if (out == null) out = new Vector3Df();
		Vector3Df d = v1.sub(v0);
		float l2 = d.lengthSquared();
		float t = l2 == 0 ? 0 : Math.max(0, Math.min(1, p.sub(v0).dot(d) / l2));
		return out.set(v0.add(d.mul(t)));
	}
}
