// Stand-in for the host's snapping framework (the gizmos showing snaps), written from the plug-in's calls: keeps the
// gizmos in memory; nothing is drawn.
package org.corebounce.lib3d2.snapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector3Df;

public class SnapperUI {
	/** One gizmo: its kind and points. */
	public static final class Gizmo {
		public final String kind;
		public final Vector3Df[] points;
		public final C3DColor color;

		Gizmo(String kind, C3DColor color, Vector3Df... points) {
			this.kind = kind;
			this.color = color;
			this.points = points;
		}
	}

	/** The length (viewport units) of tangent highlights. */
	public static final float TANGENT_HIGHLIGHT_LENGTH = 40;

	private final List<Gizmo> gizmos = new ArrayList<>();
	private Vector3Df cursor;
	private AbstractToolDispatcher<?> dispatcher;

	public void initialize(AbstractToolDispatcher<?> dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void removeAllGizmos() {
		gizmos.clear();
		cursor = null;
	}

	public void addGizmoVertex(Vector3Df p, C3DColor color) { gizmos.add(new Gizmo("vertex", color, p.vec())); }
	public void addGizmoEdge(Vector3Df p0, Vector3Df p1, C3DColor color) { gizmos.add(new Gizmo("edge", color, p0.vec(), p1.vec())); }
	public void addGizmoEdgeExtended(Vector3Df p0, Vector3Df p1, C3DColor color) { gizmos.add(new Gizmo("edgeExtended", color, p0.vec(), p1.vec())); }
	public void addGizmoLine(Vector3Df p0, Vector3Df p1, C3DColor color) { gizmos.add(new Gizmo("line", color, p0.vec(), p1.vec())); }
	public void addGizmoExtraLine(Vector3Df p0, Vector3Df p1, C3DColor color) { gizmos.add(new Gizmo("extraLine", color, p0.vec(), p1.vec())); }
	public void addGizmoOrtho(Vector3Df p0, Vector3Df p1, Vector3Df dir, C3DColor color) { gizmos.add(new Gizmo("ortho", color, p0.vec(), p1.vec(), dir.vec())); }

	public void addGizmoLineNoFadeOut(Vector3Df p0, Vector3Df p1, C3DColor color) { gizmos.add(new Gizmo("lineNoFadeOut", color, p0.vec(), p1.vec())); }
	public void addGizmoLineExtension(Vector3Df p0, Vector3Df p1, Vector3Df p2, C3DColor color) { gizmos.add(new Gizmo("lineExtension", color, p0.vec(), p1.vec(), p2.vec())); }
	public void addGizmoCenter(Vector3Df p, C3DColor color) { gizmos.add(new Gizmo("center", color, p.vec())); }
	public void addGizmoParallel(org.corebounce.lib3d2.Line3Df line, Vector3Df p, C3DColor color) { gizmos.add(new Gizmo("parallel", color, line.getV0().vec(), line.getV1().vec(), p.vec())); }
	public void addGizmoParallelExtended(Vector3Df p0, Vector3Df p1, C3DColor color) { gizmos.add(new Gizmo("parallelExtended", color, p0.vec(), p1.vec())); }
	public void addGizmoParallelTangent(Vector3Df p0, Vector3Df p1, Vector3Df p2, C3DColor color) { gizmos.add(new Gizmo("parallelTangent", color, p0.vec(), p1.vec(), p2.vec())); }

	public void setGizmoCursor(Vector3Df p) {
		cursor = p == null ? null : p.vec();
	}

	public Vector3Df getGizmoCursor() { return cursor; }
	public List<Gizmo> getGizmos() { return Collections.unmodifiableList(gizmos); }
	public AbstractToolDispatcher<?> getDispatcher() { return dispatcher; }

	public void dispose(GL4 gl) {
		removeAllGizmos();
	}
}
