// Stand-in for the host renderer's material helpers, written from the plug-in's calls. Faces are kept grouped by
// material: faces[0] holds each face's vertex count, faces[1] each material's first face; each index array holds
// the face vertices in face order.
package org.corebounce.lib3d2.buffers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class C3DMaterialUtilities {
	private C3DMaterialUtilities() {}

	/** The material of the face: the last material starting at or before it. */
	public static int getMaterialIndex(int[] materialStarts, int face) {
		int m = 0;
		for (int i = 0; i < materialStarts.length; i++)
			if (materialStarts[i] <= face)
				m = i;
		return m;
	}

	/** The data with the faces given moved to the end of the material's range (the other faces keep their order). */
	public static <M> C3DGeometryData<M> assignMaterial(C3DGeometryData<M> data, int[] faces, int material) {
		final int[] counts = data.getFaces()[0], starts = data.getFaces()[1];
		final int n = counts.length;
		final int[] mat = new int[n], moved = new int[n], offset = new int[n + 1];
		for (int i = 0; i < n; i++) {
			mat[i] = getMaterialIndex(starts, i);
			offset[i + 1] = offset[i] + counts[i];
		}
		for (int f : faces) {
			mat[f] = material;
			moved[f] = 1;
		}
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < n; i++)
			order.add(i);
		order.sort(Comparator.<Integer> comparingInt(i -> mat[i]).thenComparingInt(i -> moved[i]));
		final int[] newCounts = new int[n], newStarts = new int[starts.length];
		Arrays.fill(newStarts, n);
		final int[][] indices = new int[data.getIndices().length][];
		for (int k = 0; k < indices.length; k++)
			indices[k] = data.getIndices()[k].length == offset[n] ? new int[offset[n]] : data.getIndices()[k].clone();
		for (int pos = 0, at = 0; pos < n; pos++) {
			final int f = order.get(pos);
			newCounts[pos] = counts[f];
			newStarts[mat[f]] = Math.min(newStarts[mat[f]], pos);
			for (int k = 0; k < indices.length; k++)
				if (data.getIndices()[k].length == offset[n])
					System.arraycopy(data.getIndices()[k], offset[f], indices[k], at, counts[f]);
			at += counts[f];
		}
		// a material without faces starts where the next one does
		for (int m = newStarts.length - 2; m >= 0; m--)
			newStarts[m] = Math.min(newStarts[m], newStarts[m + 1]);
		return new C3DGeometryData<>(data.getVertexAttr(), indices, new int[][] { newCounts, newStarts }, data.getMaterials());
	}
}
