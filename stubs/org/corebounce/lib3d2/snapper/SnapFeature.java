// Stand-in for the host's snapping framework (a feature line or point snapped to), written from the plug-in's calls.
package org.corebounce.lib3d2.snapper;

import org.corebounce.lib3d2.Line3Df;
import org.corebounce.math.Vector3Df;

public class SnapFeature {
	/** Declaration order is priority order when sorting. */
	public enum SnapFeatureType {
		VERTEX, EDGE_CENTER, GUIDE_LINE_EXTENSION, LINE_EXTENSION, PROJECTION_ON_LINES, START_LINE_PERPENDICULAR, NINETY_DEGREE,
		NINETY_DEGREE_TANGENT, PARALLEL, PARALLEL_TANGENT, GLOBAL_AXIS, STREET_ORTHO, STREET_PROLONGATION
	}

	public Line3Df obj;
	public Vector3Df sourceObjPos1, sourceObjPos2;
	public final SnapFeatureType snapFeatureType;
	public final SnapTargets.SnappingType snappingType;
	public Object data;

	public SnapFeature(Line3Df obj, Vector3Df sourceObjPos1, Vector3Df sourceObjPos2, SnapFeatureType type, SnapTargets.SnappingType snappingType, Object data) {
		this.obj = obj;
		this.sourceObjPos1 = sourceObjPos1;
		this.sourceObjPos2 = sourceObjPos2;
		this.snapFeatureType = type;
		this.snappingType = snappingType;
		this.data = data;
	}
}
