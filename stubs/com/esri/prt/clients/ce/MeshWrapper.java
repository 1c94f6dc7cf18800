// Stand-in for the host's procedural runtime client, written from the plug-in's calls: a mesh read from an asset
// file (vertex positions x, y, z in a row).
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.C3DBoundingBox;

public class MeshWrapper {
	private final float[] vertices;

	public MeshWrapper(float[] vertices) {
		this.vertices = vertices.clone();
	}

	/** The mesh's footprint as x, z pairs (a shape's geometry); the stand-in's meshes carry no materials to resolve. */
	public float[] getGeometryData(java.util.function.Function<String, ?> materialResolver) {
		final float[] g = new float[vertices.length / 3 * 2];
		for (int i = 0; i < g.length / 2; i++) {
			g[2 * i] = vertices[3 * i];
			g[2 * i + 1] = vertices[3 * i + 2];
		}
		return g;
	}

	public C3DBoundingBox getBoundingBox() {
		final C3DBoundingBox bb = new C3DBoundingBox();
		for (int i = 0; i + 2 < vertices.length; i += 3)
			bb.add(vertices[i], vertices[i + 1], vertices[i + 2]);
		return bb;
	}
}
