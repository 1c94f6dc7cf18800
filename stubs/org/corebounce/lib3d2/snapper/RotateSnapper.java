// Stand-in for the host's snapping framework (base of the rotation snapper), written from the plug-in's calls.
package org.corebounce.lib3d2.snapper;

import java.util.EnumSet;

import org.corebounce.ui.hid.ITarget;

public abstract class RotateSnapper {
	/** Directions closer than 5 degrees count as parallel. */
	public static final float PARALLEL_SNAP_ANGLE_COS_THRESHOLD = (float) Math.cos(Math.toRadians(5));

	private boolean enabled = true;
	private final EnumSet<RotateSnapTargets.RotateSnapTarget> enabledTypes = EnumSet.allOf(RotateSnapTargets.RotateSnapTarget.class);

	public boolean isEnabled(ITarget.IToolOptions options) {
		return enabled != (options != null && options.isAlternative());
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSnappingToTypeEnabled(RotateSnapTargets.RotateSnapTarget type, boolean on) {
		if (on) enabledTypes.add(type);
		else enabledTypes.remove(type);
	}

	protected boolean isSnappingToTypeEnabled(ITarget.IToolOptions options, RotateSnapTargets.RotateSnapTarget type) {
		return isEnabled(options) && enabledTypes.contains(type);
	}
}
