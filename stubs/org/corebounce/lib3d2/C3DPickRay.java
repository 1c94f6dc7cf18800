// Stand-in for the host renderer's pick ray, written from the plug-in's calls.
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class C3DPickRay {
	private final Vector3Df origin = new Vector3Df(), direction = new Vector3Df();

	/** The origin vector itself (to be filled in). */
	public Vector3Df _getOrigin() { return origin; }

	public Vector3Df _getDirection() { return direction; }
}
