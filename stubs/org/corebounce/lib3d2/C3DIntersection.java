// Stand-in for the host renderer's intersection helpers, written from the plug-in's calls: computes for real.
package org.corebounce.lib3d2;

import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.math.Vector4Df;

public final class C3DIntersection {
	private C3DIntersection() {}

	/** The ray against the plane a*x + b*y + c*z + d = 0 (plane = (a, b, c, d)). */
	public static IntersectionUtilities.RayPlane3DResult rayPlane(C3DPickRay ray, Vector4Df plane, IntersectionUtilities.RayPlane3DResult result) {
		return IntersectionUtilities.rayPlane(ray._getOrigin(), ray._getDirection(), new Vector3Df(plane.c[0], plane.c[1], plane.c[2]), plane.c[3], result);
	}
}
