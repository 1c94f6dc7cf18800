// Stand-in for the host's tool handles, written from the plug-in's calls: a move, rotate or scale handle along one axis
// of the UI root's basis (or free). Dragging it sets the UI root transform from where the pointer's view ray meets the
// handle's drag plane; nothing is drawn.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.trans.C3DUI3DTransform;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

import com.esri.renderer.IRenderer;

public abstract class UI3DAbstractAffineHandle extends UI3DAbstractHandle {
	public enum Kind { MOVE, ROTATE, SCALE }

	/** The handle's length on screen, and how near (pixels) the pointer must come to pick it. */
	protected float screenLength = 100, screenRadius = 8;

	protected final Kind kind;
	/** The basis axis (0, 1, 2), -1 for free. */
	protected final int axis;

	private Vector3Df start;
	private float rotationStep;

	protected UI3DAbstractAffineHandle(Kind kind, int axis) {
		this.kind = kind;
		this.axis = axis;
	}

	/** Rotations snap to multiples of step degrees (0: none). */
	void setRotationStep(float step) {
		rotationStep = step;
	}

	protected static C3DUI3DTransform transform(AbstractToolDispatcher<?> td) {
		return td.getUIRoot().getTransform();
	}

	protected Vector3Df axisDir(AbstractToolDispatcher<?> td) {
		return transform(td).getBasis().getColumnVec(axis).normalize();
	}

	@Override
	public float intersects(C3DContext context, AbstractToolDispatcher<?> td, UIVector position, float best) {
		if (!visible || td.getUIRoot() == null) return Float.MAX_VALUE;
		Vector3Df o = transform(td).getOrigin();
		float len = context.mapViewportToRenderScale(o, screenLength);
		UIVector so = context.mapToViewport(o).getScreenPos();
		float d;
		if (axis < 0) {
			d = dist(position, so);
		} else if (kind == Kind.ROTATE) {
			Vector3Df a = axisDir(td), u = a.cross(Math.abs(a.y()) < 0.9f ? Vector3Df.Y : Vector3Df.X).normalize(), v = a.cross(u);
			d = Float.MAX_VALUE;
			UIVector prev = null;
			for (int i = 0; i <= 32; i++) {
				double w = 2 * Math.PI * i / 32;
				UIVector p = context.mapToViewport(o.add(u.mul((float) Math.cos(w) * len * 0.8f)).add(v.mul((float) Math.sin(w) * len * 0.8f))).getScreenPos();
				if (prev != null) d = Math.min(d, segDist(position, prev, p));
				prev = p;
			}
		} else {
			// the axis begins outside the free handle at the origin, so the two are picked apart; one seen end-on is none
			UIVector a0 = context.mapToViewport(o.add(axisDir(td).mul(len * 0.2f))).getScreenPos(), a1 = context.mapToViewport(o.add(axisDir(td).mul(len))).getScreenPos();
			d = dist(a0, a1) < screenRadius ? Float.MAX_VALUE : segDist(position, a0, a1);
		}
		return d <= screenRadius ? d : Float.MAX_VALUE;
	}

	@Override
	public void begin(C3DContext context, AbstractToolDispatcher<?> td, UIVector position) {
		start = hit(context, td, position);
	}

	@Override
	public void drag(C3DContext context, AbstractToolDispatcher<?> td, UIVector position) {
		Vector3Df cur = hit(context, td, position);
		if (start != null && cur != null) apply(td, cur);
	}

	@Override
	public void end(C3DContext context, AbstractToolDispatcher<?> td, UIVector position) {
		start = null;
	}

	@Override
	public void cancel(C3DContext context, AbstractToolDispatcher<?> td) {
		start = null;
		if (td.getUIRoot() != null) transform(td).resetTRS();
	}

	/** Sets the UI root's transform for the pointer now at cur (dragged from start). */
	protected void apply(AbstractToolDispatcher<?> td, Vector3Df cur) {
		C3DUI3DTransform tr = transform(td);
		Vector3Df o = tr.getOrigin();
		switch (kind) {
		case MOVE: {
			Vector3Df d = cur.sub(start);
			if (axis >= 0) {
				Vector3Df a = axisDir(td);
				d = a.mul(d.dot(a));
			}
			tr.t(tr.getBasis().invert().transformDirection(d));
			break;
		}
		case ROTATE: {
			Vector3Df a = axisDir(td), v0 = start.sub(o), v1 = cur.sub(o);
			float deg = (float) Math.toDegrees(Math.atan2(v0.cross(v1).dot(a), v0.dot(v1)));
			if (rotationStep > 0) deg = Math.round(deg / rotationStep) * rotationStep;
			Vector3Df r = new Vector3Df();
			r.c[axis] = deg;
			tr.r(r);
			break;
		}
		case SCALE: {
			if (axis < 0) {
				float f = cur.distance(o) / Math.max(1e-6f, start.distance(o));
				tr.s(new Vector3Df(f, f, f));
			} else {
				Vector3Df a = axisDir(td);
				float d0 = start.sub(o).dot(a);
				Vector3Df sc = new Vector3Df(1, 1, 1);
				sc.c[axis] = Math.abs(d0) < 1e-6f ? 1 : cur.sub(o).dot(a) / d0;
				tr.s(sc);
			}
			break;
		}
		}
	}

	/** Where the pointer's view ray meets the drag plane through the origin (null: it does not). */
	protected Vector3Df hit(C3DContext context, AbstractToolDispatcher<?> td, UIVector position) {
		Vector3Df ro = new Vector3Df(), rd = new Vector3Df();
		context.getViewRay(position, ro, rd);
		Vector3Df o = transform(td).getOrigin(), n;
		if (axis < 0) n = rd.negate();
		else if (kind == Kind.ROTATE) n = axisDir(td);
		else {
			Vector3Df a = axisDir(td);
			n = a.cross(rd.cross(a));
			if (n.length() < 1e-6f) n = rd.negate();
		}
		n.normalize();
		IntersectionUtilities.RayPlane3DResult r = IntersectionUtilities.rayPlane(ro, rd, n, -n.dot(o), null);
		return r.type == IntersectionUtilities.RayPlane3DResult.Type.PARALLEL ? null : r.point.vec();
	}

	private static float dist(UIVector a, UIVector b) {
		return (float) Math.hypot(a.x() - b.x(), a.y() - b.y());
	}

	private static float segDist(UIVector p, UIVector a, UIVector b) {
		float dx = b.x() - a.x(), dy = b.y() - a.y(), l2 = dx * dx + dy * dy;
		float t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((p.x() - a.x()) * dx + (p.y() - a.y()) * dy) / l2));
		return dist(p, new UIVector(a.x() + t * dx, a.y() + t * dy));
	}

	public void setSizes(float length, float width, float arrowRadius) {
		screenLength = length;
	}

	public void setHandleScreenRadius(float radius) {
		screenRadius = Math.max(radius, 4);
	}

	@Override
	public C3DNode getRenderNode() {
		return new C3DLeaf(kind + "Handle" + axis) {};
	}

	/** The render state with the handle's color (highlighted when selected). */
	public static IRenderer.IImmutableState calcColor(IRenderer renderer, org.corebounce.lib3d2.C3DColor color, float alpha, boolean lit, boolean selected, boolean enabled,
			IRenderer.IImmutableState state) {
		return state;
	}

	/** How visible a handle facing normal is from the view direction (0 edge-on .. 1 facing). */
	public static float getAlpha(Vector3Df viewVector, Vector3Df normal, boolean twoSided) {
		float d = viewVector.vec().normalize().dot(normal.vec().normalize());
		return twoSided ? Math.abs(d) : Math.max(0, d);
	}
}
