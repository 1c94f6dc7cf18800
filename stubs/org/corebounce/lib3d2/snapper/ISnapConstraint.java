// Stand-in for the host's snapping framework, written from the plug-in's calls: a constraint rejecting snap points.
package org.corebounce.lib3d2.snapper;

import org.corebounce.math.Vector3Df;

public interface ISnapConstraint {
	/** true when p must not be snapped to. */
	boolean filterPoint(Vector3Df p);

	/** Rejects the points within radius of center. */
	class Ball implements ISnapConstraint {
		private final Vector3Df center;
		private final float radius;

		public Ball(Vector3Df center, float radius) {
			this.center = center.vec();
			this.radius = radius;
		}

		@Override
		public boolean filterPoint(Vector3Df p) {
			return p.distance(center) <= radius;
		}
	}
}
