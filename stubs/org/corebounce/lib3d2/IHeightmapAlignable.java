// Stand-in for the host renderer's terrain alignment, written from the plug-in's calls: the alignment functions
// really move the vertices (x, y, z each) onto the heights a sampler gives.
package org.corebounce.lib3d2;

public interface IHeightmapAlignable {
	/**
	 * How vertices are aligned: PROJECT_ALL sets every vertex to the height below it; PROJECT_BELOW raises only the
	 * vertices below the height; PROJECT_TO_OBJ_AVG sets every vertex to the object's average height (of its own
	 * vertices); TRANSLATE_TO_* moves the object as a whole so that its lowest vertex lies on the minimum, average or
	 * maximum height below its vertices. The offset is added to the result.
	 */
	enum EAlignFunction {
		PROJECT_ALL, PROJECT_BELOW, PROJECT_TO_OBJ_AVG, TRANSLATE_TO_AVG, TRANSLATE_TO_MIN, TRANSLATE_TO_MAX;

		/** Aligns vertices[offset .. offset + 3 * count) in place. */
		public void align(IC3DSampler sampler, float yOffset, float[] vertices, int offset, int count) {
			int end = offset + 3 * count;
			if (count <= 0) return;
			float minY = Float.MAX_VALUE, sumY = 0, minH = Float.MAX_VALUE, maxH = -Float.MAX_VALUE, sumH = 0;
			float[] h = new float[count];
			synchronized (sampler.getLock()) {
				for (int i = offset, k = 0; i < end; i += 3, k++) {
					h[k] = sampler.sample(vertices[i], vertices[i + 2]);
					minH = Math.min(minH, h[k]);
					maxH = Math.max(maxH, h[k]);
					sumH += h[k];
					minY = Math.min(minY, vertices[i + 1]);
					sumY += vertices[i + 1];
				}
			}
			float dy;
			switch (this) {
			case PROJECT_ALL:
				for (int i = offset, k = 0; i < end; i += 3, k++) vertices[i + 1] = h[k] + yOffset;
				return;
			case PROJECT_BELOW:
				for (int i = offset, k = 0; i < end; i += 3, k++)
					if (vertices[i + 1] < h[k] + yOffset) vertices[i + 1] = h[k] + yOffset;
				return;
			case PROJECT_TO_OBJ_AVG:
				for (int i = offset; i < end; i += 3) vertices[i + 1] = sumY / count + yOffset;
				return;
			case TRANSLATE_TO_AVG:
				dy = sumH / count - minY;
				break;
			case TRANSLATE_TO_MIN:
				dy = minH - minY;
				break;
			default:
				dy = maxH - minY;
				break;
			}
			for (int i = offset; i < end; i += 3) vertices[i + 1] += dy + yOffset;
		}
	}

	/**
	 * Aligns the object's vertices, stored from voffset in vertices, with the function (null: the object's own way,
	 * TRANSLATE_TO_MAX); the offset is added to the aligned heights.
	 */
	void alignTo(IC3DSampler sampler, EAlignFunction function, float offset, float[] vertices, int voffset);
}
