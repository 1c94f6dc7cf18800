// Stand-in for the host renderer's pickable object, written from the plug-in's calls: the kinds of rectangle and ray
// picking, and the hits of a ray.
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.corebounce.math.Vector3Df;

public interface IC3DIntersectableObject extends IC3DObject {
	/** Rectangle / lasso picking: objects inside, objects touched, components inside, components touched. */
	enum IntersectionMode { CONTAINS_OBJECT, INTERSECTS_OBJECT, CONTAINS_COMPONENTS, INTERSECTS_COMPONENTS }

	/** Ray picking of whole objects or of their components (vertices, edges, faces). */
	enum IntersectionModeRay { OBJECT, COMPONENTS }

	/** The hits of a ray. */
	class RayIntersectionResult {
		public static final class Entry {
			public IC3DIntersectableObject object;
			public float distance;
			public Vector3Df isect;
			/** The object whose component was hit (or null). */
			public Object sourceObject;
			public int index;
			public Object data;

			public Entry(IC3DIntersectableObject object, float distance, Vector3Df isect, Object sourceObject, int index, Object data) {
				this.object = object;
				this.distance = distance;
				this.isect = isect;
				this.sourceObject = sourceObject;
				this.index = index;
				this.data = data;
			}
		}

		public final List<Entry> data = new ArrayList<>();

		public void add(IC3DIntersectableObject object, float distance, Vector3Df pos) {
			data.add(new Entry(object, distance, pos == null ? null : pos.vec(), null, 0, null));
		}

		/** A hit with its pick tolerance (unused by the stand-in). */
		public void add(IC3DIntersectableObject object, float distance, Vector3Df pos, float tolerance) {
			add(object, distance, pos);
		}

		/** The distance of p along the ray. */
		public static float computeDistance(Vector3Df orig, Vector3Df dir, Vector3Df p) {
			return p.sub(orig).dot(dir) / Math.max(1e-12f, dir.length());
		}

		/** Orders the hits by distance (descending when reverse). */
		public void sortEntries(boolean reverse) {
			Comparator<Entry> c = Comparator.comparingDouble(e -> e.distance);
			data.sort(reverse ? c.reversed() : c);
		}
	}

	/** Adds the hits of the ray orig + t * dir inside the pick frustum (null: no frustum test) to result. */
	default void getRayIntersection(C3DContext context, float[] frustumMat, IntersectionModeRay mode, Vector3Df orig, Vector3Df dir, RayIntersectionResult result) {}
}
