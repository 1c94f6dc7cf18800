// Stand-in for the host's 3D scene-graph types, written from the plug-in's calls.
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.corebounce.collections.SortedFloatMultiMap;
import org.corebounce.lib3d2.IC3DIntersectableObject.IntersectionMode;
import org.corebounce.lib3d2.IC3DIntersectableObject.IntersectionModeRay;
import org.corebounce.lib3d2.IC3DIntersectableObject.RayIntersectionResult;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Vector3Df;
import java.util.LinkedHashSet;
import java.util.Set;

/** The objects of a scene known to the 3D contexts; updateAll records objects whose bounds changed. */
public class C3DObjectSet {
	private final Set<Object> objects = new LinkedHashSet<>();
	private final Set<Object> updated = new LinkedHashSet<>();
	private final Supplier<? extends Collection<?>> source;

	public C3DObjectSet() {
		this(null);
	}

	/** A set that also holds the objects source supplies (e.g. a scene's layer objects). */
	public C3DObjectSet(Supplier<? extends Collection<?>> source) {
		this.source = source;
	}

	public void updateAll(Collection<?> changed) {
		objects.addAll(changed);
		updated.addAll(changed);
	}

	/** Refits the set after objects were added or removed: the pending updates are taken in. */
	public void fit() {
		updated.clear();
	}

	// ---- picking (the tools' calls): rectangle / lasso and ray intersection with the set's objects

	/** The pickable objects the filter passes. */
	private List<IC3DIntersectableObject> pickable(IC3DIntersectionFilter filter) {
		Set<Object> all = new LinkedHashSet<>(objects);
		if (source != null) all.addAll(source.get());
		List<IC3DIntersectableObject> result = new ArrayList<>();
		for (Object o : all)
			if (o instanceof IC3DIntersectableObject && (filter == null || filter.include((IC3DIntersectableObject) o))) result.add((IC3DIntersectableObject) o);
		return result;
	}

	/** The points of o: its vertices, else the corners of its bounding box. */
	private static float[] points(IC3DObject o) {
		if (o instanceof IC3DVertexProvider) {
			float[] v = new float[((IC3DVertexProvider) o).getVertexCount() * 3];
			((IC3DVertexProvider) o).copyVertices(v, 0);
			return v;
		}
		C3DBoundingBox b = o.getBoundingBox();
		if (b == null || b.isEmpty()) return new float[0];
		float[] v = new float[24];
		for (int i = 0; i < 8; i++) {
			v[3 * i] = (i & 1) == 0 ? b.getMinX() : b.getMaxX();
			v[3 * i + 1] = (i & 2) == 0 ? b.getMinY() : b.getMaxY();
			v[3 * i + 2] = (i & 4) == 0 ? b.getMinZ() : b.getMaxZ();
		}
		return v;
	}

	/** CONTAINS modes: all points of an object inside; INTERSECTS modes: any point inside. */
	private Collection<Object> intersect(Predicate<Vector3Df> inside, IntersectionMode mode, IC3DIntersectionFilter filter) {
		boolean all = mode == IntersectionMode.CONTAINS_OBJECT || mode == IntersectionMode.CONTAINS_COMPONENTS;
		List<Object> result = new ArrayList<>();
		for (IC3DIntersectableObject o : pickable(filter)) {
			float[] v = points(o);
			if (v.length == 0) continue;
			boolean anyIn = false, allIn = true;
			for (int i = 0; i + 2 < v.length; i += 3) {
				boolean in = inside.test(new Vector3Df(v[i], v[i + 1], v[i + 2]));
				anyIn |= in;
				allIn &= in;
			}
			if (all ? allIn : anyIn) result.add(o);
		}
		return result;
	}

	/** The objects in the pick frustum (side planes a, b, c, d: a*x + b*y + c*z + d >= 0 inside). */
	public Collection<Object> getIntersection(C3DContext context, float[][] frustum, float[] matrix, IntersectionMode mode, IC3DIntersectionFilter filter) {
		return intersect(p -> insidePlanes(frustum, p), mode, filter);
	}

	/** The objects in the lasso. */
	public Collection<Object> getIntersection(C3DIntersectionRaster raster, IntersectionMode mode, IC3DIntersectionFilter filter) {
		return intersect(raster::contains, mode, filter);
	}

	private static boolean insidePlanes(float[][] planes, Vector3Df p) {
		for (float[] pl : planes) if (pl[0] * p.x() + pl[1] * p.y() + pl[2] * p.z() + pl[3] < 0) return false;
		return true;
	}

	/** Drops the hits outside the frustum. */
	public static void checkAgainstFrustum(float[][] frustum, RayIntersectionResult result) {
		if (frustum != null) result.data.removeIf(e -> e.isect != null && !insidePlanes(frustum, e.isect));
	}

	/**
	 * The hits of the ray, nearest first: for COMPONENTS the vertices, edges (within the pick matrix' frustum) and faces
	 * of geometries, for OBJECT whole objects (at their nearest face, else their bounding box).
	 */
	public RayIntersectionResult getRayIntersection(C3DContext context, float[][] frustum, float[] matrix, IntersectionModeRay mode, Vector3Df orig, Vector3Df dir,
			IC3DIntersectionFilter filter, boolean earlyTermination, Object unused) {
		RayIntersectionResult result = new RayIntersectionResult();
		for (IC3DIntersectableObject o : pickable(filter)) {
			C3DBufferGeometry g = o instanceof IC3DGeometryContainer ? ((IC3DGeometryContainer) o).getGeometry() : null;
			if (g == null) {
				RayIntersectionResult sub = new RayIntersectionResult();
				o.getRayIntersection(context, matrix, mode, orig, dir, sub);
				if (sub.data.isEmpty()) {
					float t = boxHit(o.getBoundingBox(), orig, dir);
					if (t < Float.POSITIVE_INFINITY) sub.add(o, t, orig.add(dir.mul(t)));
				}
				result.data.addAll(sub.data);
				continue;
			}
			RayIntersectionResult faces = new RayIntersectionResult();
			for (C3DBufferGeometry.Face f : g.getFaces()) f.getRayIntersection(context, matrix, mode, orig, dir, faces);
			if (mode == IntersectionModeRay.OBJECT) {
				faces.sortEntries(false);
				if (!faces.data.isEmpty()) result.add(o, faces.data.get(0).distance, faces.data.get(0).isect);
				continue;
			}
			for (RayIntersectionResult.Entry e : faces.data) e.sourceObject = o;
			result.data.addAll(faces.data);
			for (C3DBufferGeometry.Vertex v : g.getComponents().getVertices()) {
				Vector3Df p = v.getPosition();
				if (matrix == null || OverlapUtilities.pointFrustum3D(matrix, p))
					result.data.add(new RayIntersectionResult.Entry(v, RayIntersectionResult.computeDistance(orig, dir, p), p, o, v.getIndex(), null));
			}
			for (C3DBufferGeometry.Edge e : g.getComponents().getEdges()) {
				RayIntersectionResult sub = new RayIntersectionResult();
				e.getRayIntersection(context, matrix, mode, orig, dir, sub);
				for (RayIntersectionResult.Entry en : sub.data) en.sourceObject = o;
				result.data.addAll(sub.data);
			}
		}
		result.sortEntries(false);
		return result;
	}

	/** The whole objects hit by the ray, keyed by distance. */
	public SortedFloatMultiMap<IntersectionInfo> getRayIntersectionMap(C3DContext context, float[][] frustum, float[] matrix, IntersectionModeRay mode, Vector3Df orig,
			Vector3Df dir, IC3DIntersectionFilter filter, boolean earlyTermination, Set<Object> pickableWhenOccluded) {
		SortedFloatMultiMap<IntersectionInfo> map = new SortedFloatMultiMap<>();
		for (RayIntersectionResult.Entry e : getRayIntersection(context, frustum, matrix, IntersectionModeRay.OBJECT, orig, dir, filter, earlyTermination, null).data)
			map.put(e.distance, new IntersectionInfo(e.object, e.distance, e.isect, null));
		return map;
	}

	/** The ray parameter where the ray enters bb, or +infinity. */
	private static float boxHit(C3DBoundingBox bb, Vector3Df o, Vector3Df d) {
		if (bb == null || bb.isEmpty()) return Float.POSITIVE_INFINITY;
		float[] min = { bb.getMinX(), bb.getMinY(), bb.getMinZ() }, max = { bb.getMaxX(), bb.getMaxY(), bb.getMaxZ() };
		float t0 = 0, t1 = Float.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			if (Math.abs(d.c[i]) < 1e-9f) {
				if (o.c[i] < min[i] || o.c[i] > max[i]) return Float.POSITIVE_INFINITY;
				continue;
			}
			float a = (min[i] - o.c[i]) / d.c[i], b = (max[i] - o.c[i]) / d.c[i];
			t0 = Math.max(t0, Math.min(a, b));
			t1 = Math.min(t1, Math.max(a, b));
		}
		return t0 <= t1 ? t0 : Float.POSITIVE_INFINITY;
	}

	/** The box around the set's objects (empty, i.e. not valid, while it holds none). */
	public C3DBoundingBox getBoundingBox() {
		C3DBoundingBox box = new C3DBoundingBox();
		Set<Object> all = new LinkedHashSet<>(objects);
		if (source != null) all.addAll(source.get());
		for (Object o : all)
			if (o instanceof IC3DObject && ((IC3DObject) o).getBoundingBox() != null) box.add(((IC3DObject) o).getBoundingBox());
		return box;
	}

	public void addAll(Collection<?> added) {
		objects.addAll(added);
	}

	public void removeAll(Collection<?> removed) {
		objects.removeAll(removed);
		updated.removeAll(removed);
	}
}
