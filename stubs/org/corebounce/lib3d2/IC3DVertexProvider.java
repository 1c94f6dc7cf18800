// Stand-in for the host renderer's vertex access, written from the plug-in's calls.
package org.corebounce.lib3d2;

public interface IC3DVertexProvider {
	int getVertexCount();

	/** Copies the vertices (x, y, z each, render coordinates) into dst from offset. */
	void copyVertices(float[] dst, int offset);
}
