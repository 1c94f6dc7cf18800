// Stand-in for the host's math library, written from the plug-in's calls: computes for real.
package org.corebounce.math;

public final class IntersectionUtilities {
	private IntersectionUtilities() {}

	private static final float EPS = 1e-6f;

	public static class RayPlane3DResult {
		public enum Type { INTERSECTING, PARALLEL, BEHIND }

		public Type type;
		public final Vector3Df point = new Vector3Df();
		public float t;
	}

	public static class SegmentPlane3DResult {
		public enum Type { INTERSECTING, NOT_INTERSECTING, PARALLEL }

		public Type type;
		public final Vector3Df point = new Vector3Df();
	}

	public static class SegmentSegment3DResult {
		public enum Type { NOT_PARALLEL, PARALLEL, COLINEAR, EQUAL, T_JUNCTION, SHARED_VERTEX }

		public static final float THRESHOLD = 1e-3f;

		public Type type;
		/** The closest points on the first and on the second segment. */
		public final Vector3Df p0 = new Vector3Df(), p1 = new Vector3Df();
		public float distance;

		/** Whether the segments meet (their closest points are within the threshold). */
		public boolean isBelowTreshhold() {
			return distance <= THRESHOLD;
		}
	}

	/** The ray orig + t * dir against the plane n.x + offset = 0. */
	public static RayPlane3DResult rayPlane(Vector3Df orig, Vector3Df dir, Vector3Df n, float offset, RayPlane3DResult result) {
		if (result == null) result = new RayPlane3DResult();
		float denom = n.dot(dir);
		if (Math.abs(denom) < EPS) {
			result.type = RayPlane3DResult.Type.PARALLEL;
			return result;
		}
		float t = -(n.dot(orig) + offset) / denom;
		result.t = t;
		result.point.set(orig.add(dir.mul(t)));
		result.type = t >= 0 ? RayPlane3DResult.Type.INTERSECTING : RayPlane3DResult.Type.BEHIND;
		return result;
	}

	/** Segment a-b against the plane with normal n through point p. */
	public static SegmentPlane3DResult segmentPlane3D(Vector3Df a, Vector3Df b, Vector3Df n, Vector3Df p, SegmentPlane3DResult result) {
		if (result == null) result = new SegmentPlane3DResult();
		float da = n.dot(a.sub(p)), db = n.dot(b.sub(p));
		if (Math.abs(da - db) < EPS) {
			result.type = SegmentPlane3DResult.Type.PARALLEL;
		} else if (da * db > 0) {
			result.type = SegmentPlane3DResult.Type.NOT_INTERSECTING;
		} else {
			result.point.set(a.add(b.sub(a).mul(da / (da - db))));
			result.type = SegmentPlane3DResult.Type.INTERSECTING;
		}
		return result;
	}

	/** The first segment of the polyline's first count points crossing the plane. */
	public static SegmentPlane3DResult polylinePlane3D(Vector3Df[] polyline, int count, Vector3Df n, Vector3Df p, SegmentPlane3DResult result) {
		if (result == null) result = new SegmentPlane3DResult();
		result.type = SegmentPlane3DResult.Type.NOT_INTERSECTING;
		for (int i = 0; i + 1 < count; i++) {
			segmentPlane3D(polyline[i], polyline[i + 1], n, p, result);
			if (result.type == SegmentPlane3DResult.Type.INTERSECTING) return result;
		}
		result.type = SegmentPlane3DResult.Type.NOT_INTERSECTING;
		return result;
	}

	/** Segments a0-a1 and b0-b1: their closest points and how they relate. */
	public static SegmentSegment3DResult segmentSegment3D(Vector3Df a0, Vector3Df a1, Vector3Df b0, Vector3Df b1, SegmentSegment3DResult r) {
		if (r == null) r = new SegmentSegment3DResult();
		final float th = SegmentSegment3DResult.THRESHOLD;
		Vector3Df u = a1.sub(a0), v = b1.sub(b0), w = a0.sub(b0);
		float a = u.dot(u), b = u.dot(v), c = v.dot(v), d = u.dot(w), e = v.dot(w);
		float denom = a * c - b * b;
		boolean parallel = u.cross(v).length() <= EPS * Math.max(1, (float) Math.sqrt(a * c));
		if (parallel) {
			GeometryUtilities.closestPointOnSegment(b0, b1, a0, r.p1);
			r.p0.set(a0);
			r.distance = r.p0.distance(r.p1);
			float lineDist = GeometryUtilities.closestPointOnLine(b0, v, a0).distance(a0);
			if (lineDist > th) r.type = SegmentSegment3DResult.Type.PARALLEL;
			else if ((a0.distance(b0) < th && a1.distance(b1) < th) || (a0.distance(b1) < th && a1.distance(b0) < th)) r.type = SegmentSegment3DResult.Type.EQUAL;
			else r.type = SegmentSegment3DResult.Type.COLINEAR;
			return r;
		}
		float s = Math.max(0, Math.min(1, (b * e - c * d) / denom));
		float t = c == 0 ? 0 : (b * s + e) / c;
		if (t < 0 || t > 1) {
			t = Math.max(0, Math.min(1, t));
			s = a == 0 ? 0 : Math.max(0, Math.min(1, (t * b - d) / a));
		}
		r.p0.set(a0.add(u.mul(s)));
		r.p1.set(b0.add(v.mul(t)));
		r.distance = r.p0.distance(r.p1);
		boolean endA = s * (float) Math.sqrt(a) < th || (1 - s) * (float) Math.sqrt(a) < th;
		boolean endB = t * (float) Math.sqrt(c) < th || (1 - t) * (float) Math.sqrt(c) < th;
		if (endA && endB) r.type = SegmentSegment3DResult.Type.SHARED_VERTEX;
		else if (endA || endB) r.type = SegmentSegment3DResult.Type.T_JUNCTION;
		else r.type = SegmentSegment3DResult.Type.NOT_PARALLEL;
		return r;
	}
}
