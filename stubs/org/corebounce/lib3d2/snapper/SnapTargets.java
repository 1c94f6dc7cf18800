// Stand-in for the host's snapping framework (what a tool snaps to), written from the plug-in's calls.
package org.corebounce.lib3d2.snapper;

import java.util.EnumSet;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.math.Vector3Df;

public class SnapTargets {
	/** Kinds of objects and features snapped to. */
	public enum SnapTarget { SHAPE, DYNAMIC_SHAPE, GRAPH, MODELS, TERRAIN, FEATURES, CENTER, FACES }

	/** Kinds the user can switch on and off (tool options). */
	public enum SnappingType { SHAPES, TERRAIN, GUIDES, GLOBAL_AXIS, STREET_FEATURES, LOCKED_OBJECTS }

	private final EnumSet<SnapTarget> targets = EnumSet.noneOf(SnapTarget.class);
	private EnumSet<SnappingType> enabledTypes = EnumSet.allOf(SnappingType.class);
	private boolean disableAllowed;

	public SnapTargets snapToAll() {
		targets.addAll(EnumSet.allOf(SnapTarget.class));
		return this;
	}

	public SnapTargets snapTo(SnapTarget... t) {
		for (SnapTarget s : t) targets.add(s);
		return this;
	}

	/** The user's snapping switch applies to these targets. */
	public SnapTargets allowDisable() {
		disableAllowed = true;
		return this;
	}

	public boolean isDisableAllowed() {
		return disableAllowed;
	}

	public boolean isSnappingTo(SnapTarget t) {
		return targets.contains(t);
	}

	/** Shares types (e.g. the tool options' set), so switching a type there switches it here. */
	public void setEnabledSnappingTypes(EnumSet<SnappingType> types) {
		enabledTypes = types;
	}

	public boolean isSnappingTypeEnabled(SnappingType type) {
		return enabledTypes.contains(type);
	}

	public boolean isSnapToLockedAllowed() {
		return isSnappingTypeEnabled(SnappingType.LOCKED_OBJECTS);
	}

	/** Whether obj (hit on sourceObject) may be snapped to at all. */
	public boolean isValidObject(IC3DIntersectableObject obj, Object sourceObject) {
		return obj != null;
	}

	/** Whether a snap to obj at pos is valid (may be used as a result, e.g. for merging). */
	public boolean isValidSnap(IC3DIntersectableObject obj, Vector3Df pos) {
		return obj != null && pos != null;
	}
}
