// Stand-in for the host renderer's pick result, written from the plug-in's calls.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class IntersectionInfo {
	public IC3DIntersectableObject object;
	public float distance = Float.MAX_VALUE;
	public Vector3Df pos;
	public Vector3Df normal;

	public IntersectionInfo() {}

	public IntersectionInfo(IC3DIntersectableObject object, float distance, Vector3Df pos, Vector3Df normal) {
		this.object = object;
		this.distance = distance;
		this.pos = pos;
		this.normal = normal;
	}
}
