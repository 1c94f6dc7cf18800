/*
 * Lets the user rotate and rescale the curve tangent that a graph edge leaves node0 with, by
 * dragging a disk drawn at the tangent's tip in the 3D view. begin snapshots the edge's tangent
 * and handle state, and validate chooses a picking plane (horizontal or vertical) from the camera
 * tilt. drag intersects the view ray with that plane, turns the hit into a new tangent, writes it
 * to the edge as a free handle and fires a property change. end commits, and cancel runs as undo,
 * one operation holding old and new tangent and state; both then clear oldState. The render node
 * recomputes the plane every frame and draws the disk, its stem and, for the selected edge, the
 * raw control point.
 */
package com.talmetra.ceui.tools.handles;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.GraphUtilities;

import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.C3DPickRay;
import org.corebounce.lib3d2.buffers.C3DVboBuilder;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui3d.UI3DAbstractAffineHandle;
import org.corebounce.lib3d2.ui3d.UI3DAbstractHandle;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.math.Vector4Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.UIVector;

public class CurveRotateHandle extends UI3DAbstractHandle {

	/**
	 * Disk radius in viewport units; getScale turns it into world size, and intersects only
	 * accepts hits closer to the tip than this.
	 */
	public static final float HANDLE_RADIUS = 10;

	/**
	 * Drawn stem length in viewport units; the tip sits this far from node0 whatever the tangent's
	 * real length is.
	 */
	private static final float TANGENT_LENGTH = 84;

	public static final C3DColor	HANDLE_COLOR		= new C3DColor(0, 0.9f, 0);

	/**
	 * Edge and end this handle edits; forward chooses which end's tangent is read and written, and
	 * getNode0 gives the node the handle hangs from.
	 */
	final GraphUtilities.DirectedEdge	dirEdge;

	/**
	 * Tangent at drag start; the plane, the projection radius and the length factor in drag are
	 * measured against it, and end and cancel pass a copy of it as the old value.
	 */
	final Vector3Df					oldCurve			= new Vector3Df();
	final Vector3Df					newCurve			= new Vector3Df();
	/**
	 * Non-null only between begin and end or cancel, which is how cancel tells whether a drag is
	 * open.
	 */
	CEGraphEdge.CurveHandleState	oldState;
	/**
	 * Static, so across all handles exactly one edge, or none, gets the control-point overlay in
	 * render.
	 */
	static CEGraphEdge<?> selectedEdge;

	// Dependent data
	Vector4Df						plane				= new Vector4Df();
	Vector3Df						centerOnPlane		= new Vector3Df();
	float							radiusOnPlane;

	public CurveRotateHandle(GraphUtilities.DirectedEdge dirEdge) {
		this.dirEdge = dirEdge;
		this.dirEdge.edge.getCurveHandle(oldCurve, this.dirEdge.forward);
		// begin sets it again from the edge; until then it holds the current direction.
		newCurve.set(oldCurve);
	}

	/**
	 * Reused buffers for the stem, the stippled control-point line and the control point; freed in
	 * disposeInternal.
	 */
	C3DVboBuilder	vboBuilderLine			= new C3DVboBuilder();
	C3DVboBuilder	vboBuilderLine2			= new C3DVboBuilder();
	C3DVboBuilder	vboBuilderPoints		= new C3DVboBuilder();

	@Override
	public float intersects(C3DContext context, AbstractToolDispatcher<?> toolDispatcher, UIVector vec, float bestScore) {
		// The camera may have tilted past the threshold since the last frame, so the plane is
		// rebuilt before the ray test.
		validate(context);

		float alpha = getAlpha(context);
		if (alpha < 0.1f) {
			// Float.MAX_VALUE is the no-hit score; a real hit returns its distance, so the closer
			// handle scores lower.
			return Float.MAX_VALUE;
		}

		context.getViewRay(vec, tmpRay2._getOrigin(), tmpRay2._getDirection());
		if (C3DIntersection.rayPlane(tmpRay2, this.plane, tmpIsect2).type != IntersectionUtilities.RayPlane3DResult.Type.INTERSECTING) { // backface culling style
			return Float.MAX_VALUE;
		}

		// Handle footing in 3d
		float scale = getScale(context);

		// Same tip as render computes: node0 plus the unit tangent times TANGENT_LENGTH * scale,
		// so picking matches what is drawn.
		this.dirEdge.edge.getCurveHandle(tmpCurve, this.dirEdge.forward);
		tmpCurve.normalize();
		tmpCurve.mulEq(TANGENT_LENGTH * scale);
		tmpP2.set(dirEdge.getNode0().getPosition());
		tmpP2.add(tmpCurve, tmpP2);

		final float len = tmpIsect2.point.distance(tmpP2);
		// scale for radius
		float distance = len / getScale(context);

		if (distance >= HANDLE_RADIUS) {
			return Float.MAX_VALUE;
		}

		return distance;
	}

	/**
	 * Scratch objects shared by all instances; each call fills them before reading.
	 */
	private static final C3DPickRay				tmpRay2		= new C3DPickRay();
	private static final IntersectionUtilities.RayPlane3DResult		tmpIsect2	= new IntersectionUtilities.RayPlane3DResult();
	private static final Vector3Df				tmpCurve	= new Vector3Df();
	private static final Vector3Df				tmpP2		= new Vector3Df();

	@Override
	public void begin(C3DContext context, AbstractToolDispatcher<?> toolDispatcher, UIVector vec) {
		dirEdge.edge.getCurveHandle(this.oldCurve, this.dirEdge.forward);
		this.newCurve.set(this.oldCurve);
		this.oldState = dirEdge.edge.getCurveHandleState(dirEdge.forward);

		validate(context);
	}

	void validate(C3DContext context) {
		// A camera x rotation beyond 20 picks a horizontal plane through the tip; otherwise a
		// vertical plane containing the tangent is used.
		if (Math.abs(context.getCamera().getRotate().x()) > 20) {
			setupHorizontal(context);
		} else {
			setupVertical();
		}
	}

	private void setupHorizontal(C3DContext context) {
		float[] pos = this.dirEdge.getNode0().getPosition();
		float length = TANGENT_LENGTH * getScale(context);

		// scale maps the real tangent onto the drawn stem and h is the tip's height above node0;
		// oldCurve (3,4,0) with a drawn length of 10 gives scale 2, h 8 and the plane y = pos.y +
		// 8.
		float dist = oldCurve.length();
		float scale = length / dist;
		float h = oldCurve.c[1] * scale;

		this.plane.set(0, 1, 0, -(pos[1] + h));
		this.centerOnPlane.set(pos);
		centerOnPlane.c[1] += h;

		// Radius on plane
		this.radiusOnPlane = oldCurve.length2d(2) * scale;
	}

	private void setupVertical() {
		float[] pos = this.dirEdge.getNode0().getPosition();

		// Normal (z, 0, -x) is perpendicular to the tangent and to the y axis, so the plane is
		// vertical and contains the tangent; d puts node0 on it. Tangent (1,0,0) at node (2,5,3)
		// gives -z+3=0, the plane z=3.
		this.plane.set(oldCurve.c[2], 0, -oldCurve.c[0], -(oldCurve.c[2] * pos[0] - oldCurve.c[0] * pos[2]));
		this.centerOnPlane.set(pos);
		// Unscaled here, unlike setupHorizontal.
		this.radiusOnPlane = oldCurve.length();
	}

	private static final C3DPickRay	tmpRay	= new C3DPickRay();

	@Override
	public void drag(C3DContext context, AbstractToolDispatcher<?> toolDispatcher, UIVector vec) {
		context.getViewRay(vec, tmpRay._getOrigin(), tmpRay._getDirection());
		// Rays that miss the plane or hit it from behind leave the tangent unchanged for this
		// event.
		if (C3DIntersection.rayPlane(tmpRay, this.plane, tmpIsect).type != IntersectionUtilities.RayPlane3DResult.Type.INTERSECTING) { // backface culling style
			return;
		}

		// Project point p back to circle of radius r around c
		tmpNode.set(dirEdge.getNode0().getPosition());
		// len is the hit's distance from node0 relative to the drawn stem: 1 keeps the length and
		// 2 doubles it. The 0.1 floor keeps the tangent from shrinking to zero.
		float len = tmpIsect.point.distance(tmpNode) / TANGENT_LENGTH / getScale(context);
		len = Math.max(len, 0.1f);

		// Snaps the hit onto the circle of radiusOnPlane around centerOnPlane, so the direction
		// comes from the projected point, not the raw hit.
		tmpIsect.point.sub(centerOnPlane, tmpD);
		tmpD.normalize();
		tmpD.mulEq(this.radiusOnPlane);
		centerOnPlane.add(tmpD, tmpIsect.point);

		// Orientation
		tmpD.set(tmpNode);
		// The new tangent points from node0 to the projected point and has the old length times
		// len.
		tmpIsect.point.sub(tmpD, this.newCurve);
		newCurve.normalize();
		newCurve.mulEq(this.oldCurve.length() * len);

		// The alternative option keeps only one kind of change. If the length change max(len,
		// 1/len) - 1 exceeds twice the angle to the old tangent, the old direction is scaled by
		// len; otherwise the new direction keeps the old length. len 2 gives 1, which beats an
		// angle of 0.3 (0.6), so only the length changes.
		if (toolDispatcher.getOptions().isAlternative()) {
			if (Math.max(len, 1 / len) - 1 > 2 * this.oldCurve.angle(newCurve)) {
				this.oldCurve.mul(len, newCurve);
			} else {
				newCurve.mulEq(1 / len);
			}
		}

		dirEdge.edge.setCurveHandleFree(newCurve, dirEdge.forward);
		CEModel model = (CEModel) toolDispatcher.getModel();
		// Moving the edge's buffers to dynamic lets them refresh on every drag event; end and
		// cancel move all of them back to static.
		model.getUI().getScene().moveBufferObjectToDynamic(this.dirEdge.edge);
		update();
	}

	private void update() {
		dirEdge.edge.getModel().getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, this.dirEdge.edge.getLayer(), this.dirEdge.edge);
	}

	private static final IntersectionUtilities.RayPlane3DResult	tmpIsect	= new IntersectionUtilities.RayPlane3DResult();
	private static final Vector3Df					tmpD		= new Vector3Df();
	private static final Vector3Df					tmpNode		= new Vector3Df();
	private static final Vector3Df					tmpP		= new Vector3Df();
	private static final Vector3Df					tmpPlane	= new Vector3Df();

	@Override
	public void end(C3DContext context, AbstractToolDispatcher<?> toolDispatcher, UIVector vec) {
		((CEModel) toolDispatcher.getModel()).getUI().getScene().moveAllDynamicBufferObjectsToStatic();
		CEGraphEdge.CurveHandleState state = this.dirEdge.edge.getCurveHandleState(dirEdge.forward);
		// Alternative2 also changes the state. At a node with exactly two segments, STRAIGHT
		// becomes SMOOTH and SMOOTH or FREE become STRAIGHT; with any other count the result is
		// STRAIGHT.
		if (toolDispatcher.getOptions().isAlternative2()) {
			CEGraphNode node0 = this.dirEdge.getNode0();
			int size = ((List<?>) node0.getLayer().getGraphContext()._getNode2Seg().get(node0)).size();
			if (size == 2) {
				switch (state) {
				case STRAIGHT:
					state = CEGraphEdge.CurveHandleState.SMOOTH;
					break;
				case SMOOTH:
				case FREE:
					state = CEGraphEdge.CurveHandleState.STRAIGHT;
					break;
				}
			} else {
				state = CEGraphEdge.CurveHandleState.STRAIGHT;
			}
		}
		// Copies go into the operation because the next begin overwrites oldCurve and newCurve in
		// place.
		CurveHandleOperations.modify(OperationManager.OP.COMMIT, this.dirEdge.edge.getModel(), 
			new CurveHandleOperations.SetCurveHandleState(dirEdge, this.oldState, state, new Vector3Df(this.oldCurve), new Vector3Df(newCurve)));
		this.oldState = null;
	}

	@Override
	public void cancel(C3DContext context, AbstractToolDispatcher<?> toolDispatcher) {
		// Without a begin, or after end already ran, there is no drag to revert.
		if (this.oldState == null) {
			return;
		}

		((CEModel) toolDispatcher.getModel()).getUI().getScene().moveAllDynamicBufferObjectsToStatic();
		CEGraphEdge.CurveHandleState state = this.dirEdge.edge.getCurveHandleState(dirEdge.forward);
		if (toolDispatcher.getOptions().isAlternative2()) {
			CEGraphNode node0 = this.dirEdge.getNode0();
			int size = ((List<?>) node0.getLayer().getGraphContext()._getNode2Seg().get(node0)).size();
			if (size == 2) {
				switch (state) {
				case STRAIGHT:
					state = CEGraphEdge.CurveHandleState.SMOOTH;
					break;
				case SMOOTH:
				case FREE:
					state = CEGraphEdge.CurveHandleState.STRAIGHT;
					break;
				}
			} else {
				state = CEGraphEdge.CurveHandleState.STRAIGHT;
			}
		}
		// Builds the same operation as end but runs it with OP.UNDO instead of COMMIT.
		CurveHandleOperations.modify(OperationManager.OP.UNDO, this.dirEdge.edge.getModel(), new CurveHandleOperations.SetCurveHandleState(dirEdge, this.oldState, state, new Vector3Df(this.oldCurve), new Vector3Df(newCurve)));
		this.oldState = null;
	}

	@Override
	public void setSelected(C3DContext context, AbstractToolDispatcher<?> toolDispatcher, boolean isSelected) {
		super.setSelected(context, toolDispatcher, isSelected);
		// Deselecting any handle sets the shared edge to null, whichever edge it held.
		setSelectedEdge(isSelected ? this.dirEdge.edge : null);
	}

	private static void setSelectedEdge(CEGraphEdge<?> selectedEdge) {
		CurveRotateHandle.selectedEdge = selectedEdge;
	}

	float getScale(C3DContext context) {
		tmpP.set(dirEdge.getNode0().getPosition());
		// Render-space size of one viewport unit at node0, used to turn the viewport-unit
		// constants into world sizes there.
		return context.mapViewportToRenderScale(tmpP, 1);
	}

	float getAlpha(C3DContext context) {
		// Alpha depends on the angle between the unit plane normal and the view direction at
		// node0; below 0.1 the handle is neither drawn nor picked.
		tmpPlane.set(plane.c);
		tmpPlane.normalize();
		float alpha = UI3DAbstractAffineHandle.getAlpha(C3DCameraState.getNegatedViewVectorRelative(context,
				dirEdge.getNode0().getPosition()), tmpPlane, true);
		return alpha;
	}

	final static Vector3Df				tmpTan	= new Vector3Df();
	final static Vector3Df				tmpPos	= new Vector3Df();
	final static Vector3Df				tmpP0	= new Vector3Df();
	final static Vector3Df				tmpT0	= new Vector3Df();
	final static Vector3Df				tmpP1	= new Vector3Df();
	final static Vector3Df				tmpT1	= new Vector3Df();

	@Override
	public C3DNode getRenderNode() {
		return new C3DLeaf("CurveRotateHandle") {
			@Override
			protected void render(GL4 gl, C3DContext context, MatricesStack mv, IRenderer.IImmutableState iState) {
				// Recomputed every frame so the plane and the disk orientation follow the camera.
				validate(context);

				IRenderer.IImmutableState blendState = context.getRenderer().setBlendOn(iState, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);

				float alpha = getAlpha(context);
				if (alpha >= 0.1f) {
					dirEdge.edge.getCurveHandle(tmpTan, CurveRotateHandle.this.dirEdge.forward);
					tmpTan.normalize();
					tmpTan.mulEq(TANGENT_LENGTH * getScale(context));
					tmpPos.set(dirEdge.getNode0().getPosition());
					tmpPos.add(tmpTan, tmpPos);
					mv.getMv().pushMatrix();
					mv.getMv().translate(tmpPos.c[0], tmpPos.c[1], tmpPos.c[2]);
					// With a vertical plane (normal y of 0) the disk turns about Y to face along
					// the tangent's horizontal direction; a horizontal plane lays it flat with a
					// 90 degree turn about x.
					float rotY = (float) -Math.atan2(tmpTan.c[2], tmpTan.c[0]);
					if (plane.c[1] == 0) {
						mv.getMv().rotate((float) Math.toDegrees(rotY), 0, 1, 0);
					} else {
						mv.getMv().rotate(90, 1, 0, 0);
					}
					IRenderer.IImmutableState handleState = UI3DAbstractAffineHandle.calcColor(context.getRenderer(), HANDLE_COLOR, alpha, true, selected, true, blendState);
					float size = HANDLE_RADIUS * getScale(context);
					// The shape shows the handle state: STRAIGHT draws a ring with a centre dot,
					// SMOOTH only the ring, FREE a filled disk.
					switch (dirEdge.edge.getCurveHandleState(dirEdge.forward)) {
					case STRAIGHT:
						context.getQuadrics().drawCallDisk(gl, context, handleState, mv.getMvCurrent(null), mv.getProjCurrent(null), IRenderer.PolygonMode.FILL, size * 0.85f, size * 1.1, 32, 1);
						context.getQuadrics().drawCallDisk(gl, context, handleState, mv.getMvCurrent(null), mv.getProjCurrent(null), IRenderer.PolygonMode.FILL, 0, size * 0.5, 32, 1);
						break;
					case SMOOTH:
						context.getQuadrics().drawCallDisk(gl, context, handleState, mv.getMvCurrent(null), mv.getProjCurrent(null), IRenderer.PolygonMode.FILL, size * 0.85f, size * 1.1, 32, 1);
						break;
					case FREE:
						context.getQuadrics().drawCallDisk(gl, context, handleState, mv.getMvCurrent(null), mv.getProjCurrent(null), IRenderer.PolygonMode.FILL, 0, size, 32, 1);
						break;
					}
					mv.getMv().popMatrix();

					IRenderer.IImmutableState lineState = context.setThickLinesShader(gl, blendState, 2, false);
					lineState = UI3DAbstractAffineHandle.calcColor(context.getRenderer(), HANDLE_COLOR, alpha, true, false, true, lineState);
					vboBuilderLine.beginUpdate();
					vboBuilderLine.vertex(dirEdge.getNode0().getPosition());
					vboBuilderLine.vertex(tmpPos.c);
					vboBuilderLine.endUpdateAndDraw(context, gl, lineState, mv, 1);
				}

				// For the selected edge, draws the raw control point (end point plus tangent from
				// getCurveParams) at the tangent's true length, linked to the end point by a
				// stippled line.
				if (selectedEdge == dirEdge.edge) {
					IRenderer.IImmutableState selState = context.wireframeSel2Color.iStateColor4(context.getRenderer(), blendState);
					dirEdge.edge.getCurveParams(tmpP0, tmpT0, tmpP1, tmpT1);
					Vector3Df pos = dirEdge.forward ? tmpP0 : tmpP1;
					Vector3Df tan = dirEdge.forward ? tmpT0 : tmpT1;
					tmpPos.set(pos);
					tmpPos.add(tan, tmpPos);
					IRenderer.IImmutableState pointState = context.setPointSizeShader(gl, selState, 10, false);
					vboBuilderPoints.beginUpdate();
					vboBuilderPoints.vertex(tmpPos.c, 0);
					vboBuilderPoints.endUpdateAndDraw(context, gl, pointState, mv, 0);
					IRenderer.IImmutableState stippleState = context.setLineStippleShader(gl, selState, 1, 0xf0f0, 2, false);
					vboBuilderLine2.beginUpdate();
					vboBuilderLine2.vertex(tmpPos.c, 0);
					vboBuilderLine2.vertex(pos.c, 0);
					vboBuilderLine2.endUpdateAndDraw(context, gl, stippleState, mv, 1);
				}
			}

			@Override
			protected void disposeInternal(GL4 gl) {
				vboBuilderLine.dispose(gl);
				vboBuilderLine2.dispose(gl);
				vboBuilderPoints.dispose(gl);
			}

			@Override
			public C3DBoundingBox getLocalBoundingBox() {
				return null;
			}
		};
	}
}
