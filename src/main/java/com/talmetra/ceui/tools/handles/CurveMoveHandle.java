/*
 * Lets the user drag a graph node across the horizontal plane at its own height, keeping its
 * height unchanged. Picking and dragging both cast the view ray onto that plane. intersects
 * accepts hits within a screen-sized radius of the node. begin snapshots the node in a
 * MutableObjectsState, drag writes each new hit into that state, end commits it and cancel undoes
 * it. The render node draws a disk of the same radius, so the visible disk matches the pickable
 * area.
 */
package com.talmetra.ceui.tools.handles;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;

import java.util.Collections;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DLeaf;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui3d.UI3DAbstractAffineHandle;
import org.corebounce.lib3d2.ui3d.UI3DAbstractHandle;
import org.corebounce.lib3d2.ui3d.UI3DMoveAxis;
import org.corebounce.math.IntersectionUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.UIVector;

public class CurveMoveHandle extends UI3DAbstractHandle {

	CEGraphNode node;

	/**
	 * These scratch vectors are static, so all instances share them and each call overwrites them;
	 * results must be copied out before another call reuses them.
	 */
	private static final Vector3Df tmpIsect = new Vector3Df();
	private static final Vector3Df tmpP = new Vector3Df();
	private static final Vector3Df tmpOrigin = new Vector3Df();
	private static final Vector3Df tmpDir = new Vector3Df();
	private static final Vector3Df tmpP3 = new Vector3Df();
	private static final IntersectionUtilities.RayPlane3DResult tmpResult = new IntersectionUtilities.RayPlane3DResult();
	
	public CurveMoveHandle(CEGraphNode node) {
		this.node = node;
	}

	@Override public float intersects(C3DContext context, AbstractToolDispatcher<?> handler, UIVector position, float maxTMAX) {
		// Faded handles are never picked, using the same 0.1 cutoff that stops rendering;
		// Float.MAX_VALUE means no hit.
		if (getAlpha(context) < 0.1f) return Float.MAX_VALUE;
		
		if (getPositionOnPlane(context, position, tmpIsect)) {
			tmpP.set(node.getPosition());
			float dist = tmpIsect.distance(tmpP); 
			// The pick radius is 25 viewport units converted to world units at the node, the same
			// radius as the drawn disk; returning the distance lets the nearest handle win.
			if (dist < getScale(context, 25f)) {
				return dist;
			}
		}
		return Float.MAX_VALUE;
	}

	private boolean getPositionOnPlane(C3DContext context, UIVector position, Vector3Df isect) {
		
		context.getViewRay(position, tmpOrigin, tmpDir);
		
		tmpP3.set(node.getPosition());
		
		// The plane has normal UP and offset minus the node's y, e.g. a node at (2, 5, 7) gives
		// offset -5, the plane at the node's height.
		IntersectionUtilities.rayPlane(tmpOrigin, tmpDir, UP, -tmpP3.c[1], tmpResult);
		
		// A ray that does not intersect the plane, such as one parallel to it, yields false and
		// the event is ignored.
		if (tmpResult.type != IntersectionUtilities.RayPlane3DResult.Type.INTERSECTING) return false;
		
		isect.set(tmpResult.point);
		
		return true;
	}

	MutableObjectsState state;
	private static final Vector3Df tmpP4 = new Vector3Df();
	static final Vector3Df UP = new Vector3Df(0, 1, 0);

	@SuppressWarnings("rawtypes")
	@Override public void begin(C3DContext context, AbstractToolDispatcher<?> handler, UIVector position) {
		// The snapshot is taken before any drag, so the UNDO in cancel returns the node to where
		// it started.
		state = new MutableObjectsState(Collections.singletonList(node));
	}

	@SuppressWarnings("rawtypes")
	@Override public void drag(C3DContext context, AbstractToolDispatcher<?> handler, UIVector position) {
		// When the ray misses the plane this frame is skipped and the node keeps its last
		// position.
		if (!getPositionOnPlane(context, position, tmpP4)) return;
		
		// before changing its internal, turn IC3DBufferObjects back to dynamic
		for (IC3DMutableObject obj : state.getBoundObjects()) {
			if (obj instanceof IC3DBufferObject) {
				((CEModel)handler.getModel()).getUI().getScene().moveBufferObjectToDynamic((IC3DBufferObject) obj);
			}
		}
		
		// The hit's x, y, z go into the first three current vertex entries; y is the plane height,
		// so only x and z move.
		tmpP4.toArray(state.getCurrentVertices(), 0);
		
		state.dodo();
	}

	@SuppressWarnings("rawtypes")
	@Override public void end(C3DContext context, AbstractToolDispatcher<?> handler, UIVector position) {
		((CEModel)handler.getModel()).getUI().getScene().moveAllDynamicBufferObjectsToStatic();
		state.perform(OperationManager.OP.COMMIT, handler.getModel());
		// Clearing state makes a later cancel return early.
		state = null;
	}

	@SuppressWarnings("rawtypes")
	@Override public void cancel(C3DContext context, AbstractToolDispatcher<?> handler) {
		// cancel can come without a begin or after end, when state is null.
		if (state==null) return;
		((CEModel)handler.getModel()).getUI().getScene().moveAllDynamicBufferObjectsToStatic();
		state.perform(OperationManager.OP.UNDO, handler.getModel());
		state = null;
	}

	private static final Vector3Df tmpP2 = new Vector3Df();
	
	@Override public C3DNode getRenderNode() {
		return new C3DLeaf("CurveMoveHandle") {
			
			@Override
			protected void render(GL4 gl, C3DContext context, MatricesStack mst, IRenderer.IImmutableState state) {
				float alpha = CurveMoveHandle.this.getAlpha(context);
				
				if (alpha < 0.1f) return;
				
				state = context.getRenderer().setBlendOn(state, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
				
				state = UI3DAbstractAffineHandle.calcColor(context.getRenderer(), UI3DMoveAxis.FREE.color, alpha,
						true,
						CurveMoveHandle.this.selected,
						true,
						state); 
				
				float r = CurveMoveHandle.this.getScale(context, 25f);
				
				mst.getMv().pushMatrix();
				
				float[] pos = CurveMoveHandle.this.node.getPosition();
				
				mst.getMv().translate(pos[0], pos[1], pos[2]);
				
				// A quadric disk lies in its local XY plane; rotating 90 degrees about X lays it
				// flat in the drag plane.
				mst.getMv().rotate(90, 1, 0, 0);
				
				// Inner radius 0 draws a solid disk of radius r, with 32 slices and 1 loop.
				context.getQuadrics().drawCallDisk(gl, 
						context, 
						state, 
						mst.getMvCurrent(null), 
						mst.getProjCurrent(null), 
						IRenderer.PolygonMode.FILL, 0.0, r, 32, 1);
				mst.getMv().popMatrix();
				
			}
			
			@Override public C3DBoundingBox getLocalBoundingBox() {
				return null;
			}
			
			@Override protected void disposeInternal(GL4 gl) {
			}
		};
	}

	float getScale(C3DContext context, float radius) {
		tmpP2.set(node.getPosition());
		return context.mapViewportToRenderScale(tmpP2, radius);
	}
	
	float getAlpha(C3DContext context) {
		// Alpha depends on the view direction toward the node relative to UP.
		return UI3DAbstractAffineHandle.getAlpha(C3DCameraState.getNegatedViewVectorRelative(context, node.getPosition()), UP, true);
	}

}
