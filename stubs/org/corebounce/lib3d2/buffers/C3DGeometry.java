// Stand-in for the host renderer's geometry object (a mesh shown for a model part), written from the plug-in's calls.
package org.corebounce.lib3d2.buffers;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DObject;

public class C3DGeometry implements IC3DIntersectableObject, IC3DGeometryContainer {
	private final C3DBufferGeometry geometry;
	private final IC3DObject superObject;

	public C3DGeometry(IC3DObject superObject, float[] vertices, int[][] faces) {
		this.superObject = superObject;
		geometry = new C3DBufferGeometry(this, vertices, faces);
	}

	@Override public C3DBufferGeometry getGeometry() { return geometry; }
	public C3DBufferGeometry.Components getComponents() { return geometry.getComponents(); }

	/** The object the geometry is part of. */
	public IC3DObject getSuperObject() { return superObject; }

	@Override public C3DBoundingBox getBoundingBox() { return geometry.getBoundingBox(); }
}
