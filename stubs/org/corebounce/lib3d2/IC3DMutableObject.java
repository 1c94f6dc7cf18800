// Stand-in for the host renderer's editable object (tools move its vertices), written from the plug-in's calls.
package org.corebounce.lib3d2;

import org.corebounce.math.Matrix4x4f;

public interface IC3DMutableObject extends IC3DVertexProvider, IC3DIntersectableObject {
	/** Sets the vertices from src (x, y, z each) starting at offset. */
	void updateVertices(float[] src, int offset);

	/** The object's own axes (e.g. of its first face); the world axes by default. */
	default Matrix4x4f getBasisTransformation() {
		return new Matrix4x4f();
	}

	/** The number of curve handles (directions) of the object; none by default. */
	default int getHandleCount() {
		return 0;
	}

	default void copyHandles(float[] dst, int offset) {}

	default void updateHandles(float[] src, int offset) {}
}
