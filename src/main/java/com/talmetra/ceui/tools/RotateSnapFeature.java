package com.talmetra.ceui.tools;

import org.corebounce.lib3d2.snapper.RotateSnapTargets.RotateSnapTarget;
import org.corebounce.math.Vector3Df;

/**
 * A direction a rotation can snap to: an axis direction, or the normal of a plane (then the rotation
 * snaps to where that plane cuts the drag plane). data is what the direction comes from (a guide, a
 * face), used to highlight the snap.
 */
public final class RotateSnapFeature {
	public Vector3Df direction;
	public final RotateSnapTarget snapType;
	public final Object data;

	public RotateSnapFeature(Vector3Df direction, RotateSnapTarget snapType) {
		this(direction, snapType, null);
	}

	public RotateSnapFeature(Vector3Df direction, RotateSnapTarget snapType, Object data) {
		this.direction = direction;
		this.snapType = snapType;
		this.data = data;
	}
}
