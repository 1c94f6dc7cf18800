// Stand-in for the host's snapping framework (what a rotation snaps to), written from the plug-in's calls.
package org.corebounce.lib3d2.snapper;

import java.util.EnumSet;

public class RotateSnapTargets {
	public enum RotateSnapTarget { AXES, ADJACENT_FACES, PLANE, GUIDE }

	private final EnumSet<RotateSnapTarget> targets = EnumSet.noneOf(RotateSnapTarget.class);

	public RotateSnapTargets snapToAll() {
		targets.addAll(EnumSet.allOf(RotateSnapTarget.class));
		return this;
	}

	public RotateSnapTargets snapTo(RotateSnapTarget... t) {
		for (RotateSnapTarget s : t) targets.add(s);
		return this;
	}

	public boolean isSnappingTo(RotateSnapTarget t) {
		return targets.contains(t);
	}
}
