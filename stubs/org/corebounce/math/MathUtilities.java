// Stand-in for the host's math library, written from the plug-in's calls: computes for real.
package org.corebounce.math;

public final class MathUtilities {
	private MathUtilities() {}

	public static float deg2rad(float deg) {
		return (float) Math.toRadians(deg);
	}

	public static float rad2deg(float rad) {
		return (float) Math.toDegrees(rad);
	}

	/** a modulo n into [0, n), also for negative a (e.g. -1 mod 4 = 3). */
	public static int moduloSymmetric(int a, int n) {
		return Math.floorMod(a, n);
	}
}
