// Stand-in for the host's math library, written from the plug-in's calls: computes for real.
package org.corebounce.math;

public final class Utilities3D {
	private Utilities3D() {}

	/**
	 * The transform that moves, rotates (degrees about x, then y, then z) and scales about pivot in the axes of basis
	 * (null: world axes): T(pivot) * B * T(t) * R * S * B^-1 * T(-pivot). Null parts are the identity.
	 */
	public static Matrix4x4f createLocalSpaceTransform(Vector3Df pivot, Matrix4x4f basis, Vector3Df t, Vector3Df r, Vector3Df s, Matrix4x4f result) {
		Matrix4x4f b = basis == null ? new Matrix4x4f() : basis.copy();
		b.m[3] = b.m[7] = b.m[11] = 0;
		Matrix4x4f m = new Matrix4x4f();
		if (pivot != null) m.translate(pivot.c[0], pivot.c[1], pivot.c[2]);
		m.mulEq(b);
		if (t != null) m.translate(t.c[0], t.c[1], t.c[2]);
		if (r != null) {
			Matrix4x4f tmp = new Matrix4x4f();
			m.rotate(MathUtilities.deg2rad(r.c[2]), 0, 0, 1, tmp);
			m.rotate(MathUtilities.deg2rad(r.c[1]), 0, 1, 0, tmp);
			m.rotate(MathUtilities.deg2rad(r.c[0]), 1, 0, 0, tmp);
		}
		if (s != null) m.scale(s.c[0], s.c[1], s.c[2]);
		m.mulEq(b.invert());
		if (pivot != null) m.translate(-pivot.c[0], -pivot.c[1], -pivot.c[2]);
		if (result == null) return m;
		return result.set(m);
	}

	/** The values of the indexed elements (3 per index) in index order; indices are renumbered 0..n-1 in place. */
	public static float[] cleanup(float[] values, int[] indices) {
		return cleanup(values, indices, 3);
	}

	public static float[] cleanup(float[] values, int[] indices, int stride) {
		java.util.Map<Integer, Integer> map = new java.util.LinkedHashMap<>();
		for (int i = 0; i < indices.length; i++) {
			Integer n = map.get(indices[i]);
			if (n == null) map.put(indices[i], n = map.size());
			indices[i] = n;
		}
		float[] out = new float[map.size() * stride];
		for (java.util.Map.Entry<Integer, Integer> e : map.entrySet())
			System.arraycopy(values, e.getKey() * stride, out, e.getValue() * stride, stride);
		return out;
	}
}
