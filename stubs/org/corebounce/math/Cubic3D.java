// Stand-in for the host's math library (cubic Bezier curve), written from the plug-in's calls: computes for real.
package org.corebounce.math;

public class Cubic3D {
	private final Vector3Df[] p = new Vector3Df[4];

	public Cubic3D(Vector3Df p0, Vector3Df p1, Vector3Df p2, Vector3Df p3) {
		p[0] = p0.vec(); p[1] = p1.vec(); p[2] = p2.vec(); p[3] = p3.vec();
	}

	/** The curve point at u in [0, 1] into out. */
	public float[] eval(float u, float[] out) {
		float v = 1 - u;
		float b0 = v * v * v, b1 = 3 * v * v * u, b2 = 3 * v * u * u, b3 = u * u * u;
		for (int i = 0; i < 3; i++) out[i] = b0 * p[0].c[i] + b1 * p[1].c[i] + b2 * p[2].c[i] + b3 * p[3].c[i];
		return out;
	}

	/** The parameter of the curve point closest to q, sampled in steps and refined around the best sample. */
	public float snap(Vector3Df q, int steps) {
		float best = 0, bestD = Float.MAX_VALUE;
		float[] tmp = new float[3];
		for (int i = 0; i <= steps; i++) {
			float u = (float) i / steps;
			float d = new Vector3Df(eval(u, tmp)).distanceSquared(q);
			if (d < bestD) { bestD = d; best = u; }
		}
		float lo = Math.max(0, best - 1f / steps), hi = Math.min(1, best + 1f / steps);
		for (int i = 0; i < 30; i++) {
			float m1 = lo + (hi - lo) / 3, m2 = hi - (hi - lo) / 3;
			if (new Vector3Df(eval(m1, tmp)).distanceSquared(q) < new Vector3Df(eval(m2, tmp)).distanceSquared(q)) hi = m2; else lo = m1;
		}
		return (lo + hi) / 2;
	}

	/**
	 * Splits the curve at t[0] (de Casteljau) into (p0, a1, a2, m) and (m, b1, b2, p3); answers the handles a1 - p0,
	 * a2 - m, b1 - m, b2 - p3.
	 */
	public static Vector3Df[] split(Cubic3D c, float[] t) {
		float u = t[0];
		Vector3Df p01 = lerp(c.p[0], c.p[1], u), p12 = lerp(c.p[1], c.p[2], u), p23 = lerp(c.p[2], c.p[3], u);
		Vector3Df a2 = lerp(p01, p12, u), b1 = lerp(p12, p23, u);
		Vector3Df m = lerp(a2, b1, u);
		return new Vector3Df[] { p01.sub(c.p[0]), a2.sub(m), b1.sub(m), p23.sub(c.p[3]) };
	}

	private static Vector3Df lerp(Vector3Df a, Vector3Df b, float u) {
		return a.add(b.sub(a).mul(u));
	}
}
