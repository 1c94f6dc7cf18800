// Stand-in for the host's math library, written from the plug-in's calls: computes for real.
package org.corebounce.math;

public final class OverlapUtilities {
	private OverlapUtilities() {}

	/**
	 * Whether p lies in the frustum given by its 4x4 matrix (column-major, as the pick matrix) mapping render to clip
	 * coordinates: inside when -w <= x, y, z <= w.
	 */
	public static boolean pointFrustum3D(float[] frustumMat, Vector3Df p) {
		float[] m = frustumMat;
		float x = p.c[0], y = p.c[1], z = p.c[2];
		float cx = m[0] * x + m[4] * y + m[8] * z + m[12];
		float cy = m[1] * x + m[5] * y + m[9] * z + m[13];
		float cz = m[2] * x + m[6] * y + m[10] * z + m[14];
		float cw = m[3] * x + m[7] * y + m[11] * z + m[15];
		return cw > 0 && Math.abs(cx) <= cw && Math.abs(cy) <= cw && Math.abs(cz) <= cw;
	}
}
