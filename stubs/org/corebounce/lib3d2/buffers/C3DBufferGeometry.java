// Stand-in for the host renderer's buffer geometry, written from the plug-in's calls: polygon faces over a vertex
// array (render coordinates), belonging to a container (the scene object the geometry shows).
package org.corebounce.lib3d2.buffers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.math.Vector3Df;

public class C3DBufferGeometry implements IC3DObject {
	/** A vertex, edge or face of a geometry; its container is the geometry's container (the scene object). */
	public abstract static class Component implements IC3DComponentObject, IC3DMutableObject {
		protected final C3DBufferGeometry geometry;
		protected final int index;

		Component(C3DBufferGeometry geometry, int index) {
			this.geometry = geometry;
			this.index = index;
		}

		public C3DBufferGeometry getGeometry() { return geometry; }
		public int getIndex() { return index; }
		public Object getContainer() { return geometry.container; }

		@Override
		public IC3DMutableObject getSuperObject() {
			return geometry.container instanceof IC3DMutableObject ? (IC3DMutableObject) geometry.container : null;
		}

		/** The vertex indices the component spans. */
		abstract int[] vertexIndices();

		@Override
		public int getVertexCount() {
			return vertexIndices().length;
		}

		@Override
		public void copyVertices(float[] dst, int offset) {
			for (int i : vertexIndices()) {
				System.arraycopy(geometry.vertices, 3 * i, dst, offset, 3);
				offset += 3;
			}
		}

		/** Moves the component's vertices (in the geometry and in its container object). */
		@Override
		public void updateVertices(float[] src, int offset) {
			int[] idx = vertexIndices();
			for (int k = 0; k < idx.length; k++) System.arraycopy(src, offset + 3 * k, geometry.vertices, 3 * idx[k], 3);
			if (geometry.container instanceof IC3DMutableObject) {
				IC3DMutableObject c = (IC3DMutableObject) geometry.container;
				float[] all = new float[c.getVertexCount() * 3];
				c.copyVertices(all, 0);
				for (int k = 0; k < idx.length && 3 * idx[k] + 2 < all.length; k++) System.arraycopy(src, offset + 3 * k, all, 3 * idx[k], 3);
				c.updateVertices(all, 0);
			}
		}

		@Override
		public C3DBoundingBox getBoundingBox() {
			final C3DBoundingBox bb = new C3DBoundingBox();
			for (int i : vertexIndices())
				bb.add(geometry.vertices[3 * i], geometry.vertices[3 * i + 1], geometry.vertices[3 * i + 2]);
			return bb;
		}
	}

	/** One vertex of a geometry. */
	public static class Vertex extends Component {
		Vertex(C3DBufferGeometry geometry, int index) { super(geometry, index); }
		public Vector3Df getPosition() { return geometry.getVertex(index); }

		/** The position into out (new if null). */
		public Vector3Df getPosition(Vector3Df out) { return out == null ? getPosition() : out.set(getPosition()); }
		@Override int[] vertexIndices() { return new int[] { index }; }
	}

	/**
	 * The edge that starts at one corner of a face and runs to the next corner (the last corner to
	 * the first). Its absolute index is the corner's index over all faces in order.
	 */
	public static class Edge extends Component {
		private final Face face;
		private final int position;

		Edge(C3DBufferGeometry geometry, int absoluteIndex, Face face, int position) {
			super(geometry, absoluteIndex);
			this.face = face;
			this.position = position;
		}

		public Face getFace() { return face; }
		public int getAbsoluteIndex() { return index; }
		public int getRelativePositionInFace() { return position; }

		/** The vertex index of the start (0) or end (1) of the edge. */
		public int getVertexIndex(int end) {
			return face.vertexIndices[(position + end) % face.vertexIndices.length];
		}

		public Vertex getVertex(int end) { return geometry.vertexComponents.get(getVertexIndex(end)); }

		/** The unit direction from start to end into out (new if null). */
		public Vector3Df getDirection(Vector3Df out) {
			Vector3Df d = getVertex(1).getPosition().sub(getVertex(0).getPosition()).normalize();
			return out == null ? d : out.set(d);
		}

		/** The point of the edge nearest the ray, when it lies in the pick frustum. */
		@Override
		public void getRayIntersection(org.corebounce.lib3d2.C3DContext context, float[] frustumMat, IntersectionModeRay mode, Vector3Df orig, Vector3Df dir, RayIntersectionResult result) {
			Vector3Df p = org.corebounce.math.IntersectionUtilities.segmentSegment3D(getVertex(0).getPosition(), getVertex(1).getPosition(), orig, orig.add(dir.mul(1e7f)), null).p0;
			if (frustumMat == null || org.corebounce.math.OverlapUtilities.pointFrustum3D(frustumMat, p))
				result.add(this, RayIntersectionResult.computeDistance(orig, dir, p), p);
		}
		@Override int[] vertexIndices() { return new int[] { getVertexIndex(0), getVertexIndex(1) }; }
	}

	/** One polygon of a geometry, given by vertex indices. */
	public static class Face extends Component {
		private final int[] vertexIndices;
		private final int firstEdgeIndex;

		Face(C3DBufferGeometry geometry, int index, int[] vertexIndices) {
			this(geometry, index, vertexIndices, 0);
		}

		Face(C3DBufferGeometry geometry, int index, int[] vertexIndices, int firstEdgeIndex) {
			super(geometry, index);
			this.vertexIndices = vertexIndices.clone();
			this.firstEdgeIndex = firstEdgeIndex;
		}

		@Override int[] vertexIndices() { return vertexIndices; }
		public int getEdgeCount() { return vertexIndices.length; }
		public int getFirstEdgeIndex() { return firstEdgeIndex; }

		/** The unit normal (Newell's method; counter-clockwise corners face the viewer). */
		public Vector3Df getNormal() {
			float nx = 0, ny = 0, nz = 0;
			for (int k = 0; k < vertexIndices.length; k++) {
				Vector3Df a = geometry.getVertex(vertexIndices[k]);
				Vector3Df b = geometry.getVertex(vertexIndices[(k + 1) % vertexIndices.length]);
				nx += (a.y() - b.y()) * (a.z() + b.z());
				ny += (a.z() - b.z()) * (a.x() + b.x());
				nz += (a.x() - b.x()) * (a.y() + b.y());
			}
			float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
			return len == 0 ? new Vector3Df() : new Vector3Df(nx / len, ny / len, nz / len);
		}

		public int[] getVertexIndices() { return vertexIndices.clone(); }

		public Edge getEdge(int i) { return geometry.edges.get(firstEdgeIndex + i); }

		public boolean hasVertexIdx(int vertexIndex) {
			for (int i : vertexIndices) if (i == vertexIndex) return true;
			return false;
		}

		/** The holes of the face (none in the stand-in geometry). */
		public List<Face> getHoles() { return Collections.emptyList(); }

		/** Whether all corners lie in one plane. */
		public boolean isPlanar() {
			Vector3Df n = getNormal(), c = getCentroid();
			for (int i : vertexIndices) if (Math.abs(n.dot(geometry.getVertex(i).sub(c))) > 1e-4f) return false;
			return true;
		}

		/** Where the ray meets the polygon (in its plane, inside its outline). */
		@Override
		public void getRayIntersection(org.corebounce.lib3d2.C3DContext context, float[] frustumMat, IntersectionModeRay mode, Vector3Df orig, Vector3Df dir, RayIntersectionResult result) {
			Vector3Df n = getNormal(), c = getCentroid();
			float denom = n.dot(dir);
			if (Math.abs(denom) < 1e-9f) return;
			float t = n.dot(c.sub(orig)) / denom;
			if (t < 0) return;
			Vector3Df p = orig.add(dir.mul(t));
			boolean inside = true;
			for (int k = 0; k < vertexIndices.length && inside; k++) {
				Vector3Df a = geometry.getVertex(vertexIndices[k]), b = geometry.getVertex(vertexIndices[(k + 1) % vertexIndices.length]);
				inside = b.sub(a).cross(p.sub(a)).dot(n) >= -1e-6f;
			}
			if (inside) result.add(this, RayIntersectionResult.computeDistance(orig, dir, p), p);
		}

		public Vector3Df getCentroid() {
			final Vector3Df c = new Vector3Df();
			for (int i : vertexIndices)
				c.addEq(geometry.getVertex(i));
			return vertexIndices.length == 0 ? c : c.divEq(vertexIndices.length);
		}
	}

	private final Object container;
	private final float[] vertices;
	private final List<Face> faces = new ArrayList<>();
	private final List<Edge> edges = new ArrayList<>();
	private final List<Vertex> vertexComponents = new ArrayList<>();

	/** vertices: x, y, z per vertex; faces: the vertex indices of each polygon. */
	public C3DBufferGeometry(Object container, float[] vertices, int[][] faces) {
		this.container = container;
		this.vertices = vertices.clone();
		for (int i = 0; i < vertices.length / 3; i++)
			vertexComponents.add(new Vertex(this, i));
		for (int[] f : faces) {
			Face face = new Face(this, this.faces.size(), f, edges.size());
			this.faces.add(face);
			for (int k = 0; k < f.length; k++)
				edges.add(new Edge(this, edges.size(), face, k));
		}
	}

	/** The vertices, edges and faces of a geometry. */
	public static final class Components {
		private final C3DBufferGeometry geometry;

		Components(C3DBufferGeometry geometry) { this.geometry = geometry; }

		public Face[] getFaces() { return geometry.faces.toArray(new Face[0]); }
		public Edge[] getEdges() { return geometry.edges.toArray(new Edge[0]); }
		public Vertex[] getVertices() { return geometry.vertexComponents.toArray(new Vertex[0]); }
	}

	public Components getComponents() { return new Components(this); }

	/** The faces one of whose edges joins the edge's vertices. */
	public static List<Face> findFacesFromEdge(C3DBufferGeometry geometry, Edge edge) {
		List<Face> result = new ArrayList<>();
		for (Edge e : findEdgesFromVertices(geometry, edge.getVertex(0), edge.getVertex(1)))
			if (!result.contains(e.getFace())) result.add(e.getFace());
		return result;
	}

	/** The faces with the vertex as a corner. */
	public static List<Face> findFacesFromVertex(C3DBufferGeometry geometry, Vertex vertex) {
		List<Face> result = new ArrayList<>();
		for (Face f : geometry.faces) if (f.hasVertexIdx(vertex.index)) result.add(f);
		return result;
	}

	public int getVertexCount() { return vertexComponents.size(); }
	public Vertex getVertexComponent(int i) { return vertexComponents.get(i); }
	public int getEdgeCount() { return edges.size(); }

	/** The edge with the absolute index. */
	public Edge getEdge(int absoluteIndex) { return edges.get(absoluteIndex); }

	/** All edges (of any face) between the two vertices, in either direction. */
	public static Set<Edge> findEdgesFromVertices(C3DBufferGeometry geometry, Vertex v0, Vertex v1) {
		Set<Edge> result = new LinkedHashSet<>();
		for (Edge e : geometry.edges) {
			int a = e.getVertexIndex(0), b = e.getVertexIndex(1);
			if ((a == v0.index && b == v1.index) || (a == v1.index && b == v0.index))
				result.add(e);
		}
		return result;
	}

	public Object getContainer() { return container; }
	public List<Face> getFaces() { return Collections.unmodifiableList(faces); }

	public Vector3Df getVertex(int i) {
		return new Vector3Df(vertices[3 * i], vertices[3 * i + 1], vertices[3 * i + 2]);
	}

	/** The face whose centroid is nearest to pos, or null without faces. */
	public Face getFaceNearest(Vector3Df pos) {
		Face best = null;
		float bestD = Float.POSITIVE_INFINITY;
		for (Face f : faces) {
			final float d = f.getCentroid().distanceSquared(pos);
			if (d < bestD) {
				bestD = d;
				best = f;
			}
		}
		return best;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		final C3DBoundingBox bb = new C3DBoundingBox();
		for (int i = 0; i + 2 < vertices.length; i += 3)
			bb.add(vertices[i], vertices[i + 1], vertices[i + 2]);
		return bb;
	}
}
