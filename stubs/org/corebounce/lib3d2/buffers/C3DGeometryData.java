// Stand-in for the host renderer's geometry buffers, written from the plug-in's calls.
package org.corebounce.lib3d2.buffers;

/**
 * The arrays of a polygon geometry: vertex attributes (positions, texture coordinates), corner
 * indices per attribute, face tables (corner counts, first face per material, holes) and materials.
 */
public class C3DGeometryData<M> {
	private float[][] vertexAttr;
	private int[][] indices;
	private int[][] faces;
	private M[] materials;

	public C3DGeometryData(float[][] vertexAttr, int[][] indices, int[][] faces, M[] materials) {
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials;
	}

	public float[][] getVertexAttr() {
		return vertexAttr;
	}

	public int[][] getIndices() {
		return indices;
	}

	public int[][] getFaces() {
		return faces;
	}

	public M[] getMaterials() {
		return materials;
	}

	/** Replaces every array by a copy, so the data no longer shares arrays with anyone. */
	public void deepCopyArrays() {
		if (vertexAttr != null) {
			vertexAttr = vertexAttr.clone();
			for (int i = 0; i < vertexAttr.length; i++) {
				vertexAttr[i] = vertexAttr[i] == null ? null : vertexAttr[i].clone();
			}
		}
		indices = copy(indices);
		faces = copy(faces);
		materials = materials == null ? null : materials.clone();
	}

	private static int[][] copy(int[][] a) {
		if (a == null) {
			return null;
		}
		int[][] r = a.clone();
		for (int i = 0; i < r.length; i++) {
			r[i] = r[i] == null ? null : r[i].clone();
		}
		return r;
	}
}
