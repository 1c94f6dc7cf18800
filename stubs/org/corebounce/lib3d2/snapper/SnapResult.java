// Stand-in for the host's snapping framework (one snap: object, kind, position), written from the plug-in's calls.
package org.corebounce.lib3d2.snapper;

import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.math.Vector3Df;

public class SnapResult {
	public enum SnapType { Vertex, Edge, Face, Terrain }

	private final IC3DIntersectableObject snapObject;
	private final SnapFeature snapFeature;
	private final SnapType snapType;
	private final boolean valid;
	private Vector3Df snapPosition;

	public SnapResult(IC3DIntersectableObject snapObject, SnapFeature snapFeature, SnapType snapType, boolean valid) {
		this.snapObject = snapObject;
		this.snapFeature = snapFeature;
		this.snapType = snapType;
		this.valid = valid;
	}

	public IC3DIntersectableObject getSnapObject() { return snapObject; }
	public SnapFeature getSnapFeature() { return snapFeature; }
	public SnapType getSnapType() { return snapType; }
	public boolean isValid() { return valid; }
	public Vector3Df getSnapPosition() { return snapPosition; }

	public void setSnapPosition(Vector3Df pos) {
		snapPosition = pos == null ? null : pos.vec();
	}

	public IC3DIntersectableObject getSnapVertex() { return snapType == SnapType.Vertex ? snapObject : null; }
	public IC3DIntersectableObject getSnapEdge() { return snapType == SnapType.Edge ? snapObject : null; }
	public IC3DIntersectableObject getSnapFace() { return snapType == SnapType.Face ? snapObject : null; }

	public C3DBufferGeometry.Vertex getSnapVertexComponent() { return snapObject instanceof C3DBufferGeometry.Vertex ? (C3DBufferGeometry.Vertex) snapObject : null; }
	public C3DBufferGeometry.Edge getSnapEdgeComponent() { return snapObject instanceof C3DBufferGeometry.Edge ? (C3DBufferGeometry.Edge) snapObject : null; }
	public C3DBufferGeometry.Face getSnapFaceComponent() { return snapObject instanceof C3DBufferGeometry.Face ? (C3DBufferGeometry.Face) snapObject : null; }

	public IC3DIntersectableObject getValidSnapObject() { return valid ? snapObject : null; }
	public IC3DIntersectableObject getValidSnapVertex() { return valid ? getSnapVertex() : null; }
	public IC3DIntersectableObject getValidSnapEdge() { return valid ? getSnapEdge() : null; }
	public IC3DIntersectableObject getValidSnapFace() { return valid ? getSnapFace() : null; }
	public C3DBufferGeometry.Vertex getValidSnapVertexComponent() { return valid ? getSnapVertexComponent() : null; }
	public C3DBufferGeometry.Edge getValidSnapEdgeComponent() { return valid ? getSnapEdgeComponent() : null; }
	public C3DBufferGeometry.Face getValidSnapFaceComponent() { return valid ? getSnapFaceComponent() : null; }

	/** The geometry container (e.g. the shape) of the snapped component, or null. */
	public IC3DGeometryContainer getSnappedContainer() {
		if (snapObject instanceof IC3DComponentObject && ((IC3DComponentObject) snapObject).getSuperObject() instanceof IC3DGeometryContainer)
			return (IC3DGeometryContainer) ((IC3DComponentObject) snapObject).getSuperObject();
		return null;
	}

	@Override
	public String toString() {
		return snapType + " " + snapPosition;
	}
}
