/*
 * Moves the selection or a dragged handle by translating the UI root transform, either
 * interactively or from three typed coordinates. When a single graph vertex is dragged and snaps
 * to a vertex or edge on the same layer, the commit becomes a merge: the vertex is removed and its
 * edges are rewired to the target, or the target edge is split at a copy of the vertex. Otherwise
 * the transform state commits as usual. If the current reference system is repositioned, the
 * resulting operation is combined with a reposition step into one composite undo entry.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.AlgorithmOperations;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CustomReferenceSystem;
import com.talmetra.cemodel.ReferenceSystem;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.tools.handles.CurveHandleOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.ui3d.UI3DMoveAxis;
import org.corebounce.lib3d2.ui3d.UI3DMoveComponent;
import org.corebounce.lib3d2.ui3d.UI3DSnapMoveHandle;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.threads.Exec;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoableOperation;

public class MoveTool extends CEAbstractTransformTool {

	public MoveTool() {
		super(new UI3DMoveComponent());
	}

	@Override
	protected boolean executeInternal(final float[] darr){
		switch(darr.length){
			// Only an array of exactly three values is accepted; {1, 0, 2} translates the UI root
			// by one along x and two along z, and any other length throws.
			case 3: td.getUIRoot().getTransform().t(new Vector3Df(darr[0], darr[1], darr[2])); return true;
			default: throw new IllegalArgumentException("Three number arguments required for move transformation");
		}
	}

	private void setupSnapper() {
		CESnapper snapper = (CESnapper) td.getSnapper();
		LinkedList adhocFeatures = new LinkedList<>();
		// The snapper's features are replaced by those of the ad hoc guides alone, so a handle
		// drag snaps only against them.
		snapper.createFeaturesOfAdHocGuides(adhocFeatures, null, c3dctx);
		snapper.setSnapFeatures(adhocFeatures);
	}
	
	@Override
	public boolean begin(final UIVector v) {
		// The snapper must be prepared before super.begin starts the drag that will query it.
		if (isHandleSelected())
			setupSnapper();
			
		return super.begin(v);
	}

	@Override
	protected void commitTransform() {
		if (isHandleSelected() && state != null) {
			assert getCurrentHandle() instanceof UI3DSnapMoveHandle;
			
			// A merge candidate exists only when exactly one graph node is bound to the move;
			// otherwise vdrag is null and the plain commit below runs.
			CEGraphNode vdrag = getMergeFromV();
			UI3DSnapMoveHandle h = (UI3DSnapMoveHandle) getCurrentHandle();
			SnapResults snaps = h.getLastSnapResults();
			CEGraphNode mergeToV = getMergeToV(vdrag, snaps.getValidSnapVertex());
			CEGraphEdge<CEGraphNode> mergeToE = getMergeToE(vdrag, snaps.getValidSnapEdge());

			IUndoableOperation moveToCRSOp = null;
			// A vertex snap takes priority over an edge snap when both resolve on the same layer.
			if (vdrag == null || (mergeToV == null && mergeToE == null)) {
				moveToCRSOp = state.perform(OperationManager.OP.COMMIT, td.getModel());
			} else if (mergeToV != null) {
				moveToCRSOp = doMergeV(vdrag, mergeToV, getState().getStartVertices());
			} else /* mergeToE != null */ {
				moveToCRSOp = doMergeE(vdrag, mergeToE, getState().getStartVertices());
			}

			// combine with the repositioning of the reference system
			transformHandleWithSelection(moveToCRSOp);
			
			// Clearing the state after committing keeps the finished drag from being committed
			// again by a later call.
			resetState();
		} else {
			super.commitTransform();
		}
	}

	private void transformHandleWithSelection(IUndoableOperation moveCRS) {
		assert td instanceof ToolDispatcher;
		ReferenceSystem crs = ((ToolDispatcher)td).getCurrentReferenceSystem();

		// only needed if the current reference system is repositioned
		if (!crs.hasReposition())
			return;

		Vector3Df torigin = td.getUIRoot().getTransform().getOriginWithTr();
		// The new system keeps the old name and basis but takes the moved origin, so the reference
		// system follows the handle.
		CustomReferenceSystem newCRS = new CustomReferenceSystem(crs.getName());
		newCRS.setBasis(crs.getBasis()).setOrigin(torigin);
		
		List<IUndoableOperation> ops = new ArrayList<>(2);
		ops.add(new AbstractToolCSTool.CSToolUndo(newCRS, repositionTool).perform(OperationManager.OP.COMMIT, td.getModel()));
		ops.add(moveCRS);
		// The reposition step and the move or merge become one composite, so a single undo reverts
		// both.
		OperationManager.convertToCompositeOperation(ops, I18N.MOVE_TOOL.value(), td.getModel());
	}

	private CEGraphNode getMergeFromV() {
		IC3DMutableObject[] boundObjects = getState().getBoundObjects();
		// Multi-object moves never merge, even if one of the objects is a vertex.
		if (boundObjects.length != 1) return null;
		if (!(boundObjects[0] instanceof CEGraphNode)) return null;
		return (CEGraphNode) boundObjects[0];
	}

	private static CEGraphNode getMergeToV(CEGraphNode vdrag, IC3DIntersectableObject snapToV) {
		if (vdrag == null) return null;
		if (snapToV == null) return null;
		if (!(snapToV instanceof CEGraphNode)) return null;
		// Layer equality is required because the merge records its changes under a single layer
		// modification.
		if (((CEGraphNode) snapToV).getLayer() != vdrag.getLayer()) return null;
		return (CEGraphNode) snapToV;
	}

	private static CEGraphEdge<CEGraphNode> getMergeToE(CEGraphNode vdrag, IC3DIntersectableObject snapToE) {
		if (vdrag == null) return null;
		if (snapToE == null) return null;
		if (!(snapToE instanceof CEGraphEdge<?>)) return null;
		if (((CEGraphEdge<?>) snapToE).getLayer() != vdrag.getLayer()) return null;
		return (CEGraphEdge<CEGraphNode>) snapToE;
	}

	/**
	 * Merges vdrag into mergeToV as one committed algorithm operation; commitTransform only passes
	 * targets on the dragged vertex's layer.
	 */
	public static <N extends CEGraphNode> IUndoableOperation doMergeV(N vdrag, N mergeToV, final float[] startVertices) {
		AlgorithmOperations.AlgorithmState.LayerModification layermod = new AlgorithmOperations.AlgorithmState.LayerModification(false);
		CEObjectAttributeMap attributes = new CEObjectAttributeMap();
		CEObjectAttributeMap derivedAttributes = new CEObjectAttributeMap();
		compLayerMod(vdrag, mergeToV, layermod, attributes, derivedAttributes, startVertices);

		final CEModel m = vdrag.getModel();
		final CurveHandleOperations.SetCurveHandleState undo;
		// When the target has a curve handle state to change, its undo and redo run inside the
		// algorithm state without triggering model updates; otherwise no extra step is attached.
		undo = CurveHandleOperations.createSmooth2FreeState(mergeToV);

		AlgorithmOperations.AlgorithmState.DodoUndo dodoundo = undo == null ? null : new AlgorithmOperations.AlgorithmState.DodoUndo() { @Override public void undo() { undo.undoNoUpdate(m);} @Override public void dodo() { undo.dodoNoUpdate(m); } };
		AlgorithmOperations.AlgorithmState mergeState = new AlgorithmOperations.AlgorithmState(m, Exec.SYNC, dodoundo);
		mergeState.getLayerModifications().put(vdrag.getLayer(), layermod);
		mergeState.setAttributeMaps(derivedAttributes, attributes);

		return AlgorithmOperations.execute(OperationManager.OP.COMMIT, vdrag.getModel(), mergeState, I18N.MOVE_TOOL.value());
	}

	/**
	 * Fills layermod with vdrag and its edges as removals and rewired copies as additions, copying
	 * each removed edge's attributes under the copy's UUID into derivedAttributes and the
	 * originals' attributes into attributes.
	 */
	private static <N extends CEGraphNode> void compLayerMod(N vdrag, N vnew, AlgorithmOperations.AlgorithmState.LayerModification layermod, CEObjectAttributeMap attributes, CEObjectAttributeMap derivedAttributes, float[] startVertices) {
		final CEModel m = vdrag.getModel();
		final CEObjectAttributeMap src = m.getAttributeMap();

		Map<CEGraphNode, List<CEGraphEdge>> node2Seg = vdrag.getLayer().getGraphContext()._getNode2Seg();
		List<CEGraphEdge> vodels = node2Seg.get(vdrag);
		List<CEGraphEdge> vnewels = node2Seg.get(vnew);

		layermod.addRemovedObjects(vodels);
		layermod.addRemovedObject(vdrag);

		/* Find the new elements to add, and copy their attributes with an instantiation map */
		for (CEGraphEdge el1: vodels) {
			// An edge that already joins vdrag and vnew would link vnew to itself after rewiring,
			// so it is only removed.
			if (el1.containsNode(vnew))
				continue;
			
			// Only the endpoint that was vdrag is replaced; the other end of the copy keeps its
			// node.
			CEGraphEdge elnew = el1.copy();
			if (elnew.getNode0() == vdrag)
				elnew.setNode0(vnew);
			else
				elnew.setNode1(vnew);
			
			boolean isalreadythere = false;
			if (vnewels != null) {
				for (CEGraphEdge el2: vnewels)
					if (el2.isDuplicate(elnew)) {
						isalreadythere = true;
						break;
					}
			}
			// A rewired edge duplicating one already at vnew is not added, though its attributes
			// are still copied under its UUID.
			if (!isalreadythere) {
				layermod.addAddedObject(elnew);
			}
			CEObjectAttributeMap.copy(el1.getUUID(), src, elnew.getUUID(), derivedAttributes);
		}
		
		/* The attributes of the removed edges and vertex are cloned into attributes */
		CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(vodels, src, attributes);
		CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(Collections.singleton(vdrag), src, attributes);

		//reset the dragged vertex to its start position:
		for (int i = 0; i < 3; ++i)
			vdrag.updateVerticesNoUpdate(startVertices, 0);
	}

	/**
	 * Splits edPrev at a copy of the dragged vertex and rewires the dragged vertex's edges onto
	 * that copy, all as one committed algorithm operation.
	 */
	private static <N extends CEGraphNode> IUndoableOperation doMergeE(N vnew, CEGraphEdge<N> edPrev, float[] startVertices) {
		CEGraphNode vold = vnew.copy(); //the copy becomes the vertex that splits edPrev

		AlgorithmOperations.AlgorithmState.LayerModification layermod = new AlgorithmOperations.AlgorithmState.LayerModification(false);
		CEObjectAttributeMap attributes = new CEObjectAttributeMap();
		CEObjectAttributeMap derivedAttributes = new CEObjectAttributeMap();
		// The copy takes over the dragged vertex's edges, so the dragged vertex itself is removed
		// just like in a vertex merge.
		compLayerMod(vnew, vold, layermod, attributes, derivedAttributes, startVertices);

		layermod.addRemovedObject(edPrev);

		//split edPrev into two segments at vold with same attributes as edPrev:
		final CEGraphEdge edFirst = edPrev.copy();
		final CEGraphEdge edSecond = edPrev.copy();
		edFirst.setNode1(vold);
		// The two halves share the copy as their common endpoint, keeping edPrev's outer
		// endpoints.
		edSecond.setNode0(vold);

			Vector3Df pos0 = new Vector3Df();
			Vector3Df pos1 = new Vector3Df();
			Vector3Df pos2 = new Vector3Df();
			Vector3Df pos3 = new Vector3Df();
			edPrev.getCurveParams(pos0, pos1, pos2, pos3);
			Cubic3D spline = new Cubic3D(pos0, pos1, pos2, pos3);
			// The copy is moved onto the curve at the snapped parameter u, so the split point lies
			// exactly on edPrev.
			float u = spline.snap(new Vector3Df(vold.getPosition()), 100);
			float [] npos = new float[3];
			spline.eval(u, npos);
			vold.updateVerticesNoUpdate(npos, 0);

		// The handles of both halves are derived from the same spline and u, so together they
		// follow edPrev's shape.
		CurveHandleOperations.setSplitCurveHandles(spline, u, edPrev, edFirst, edSecond);
		//after splitting
		layermod.addAddedObject(edFirst);
		layermod.addAddedObject(edSecond);

		//copy the attributes of edPrev to both new edges:
		final CEObjectAttributeMap src = vnew.getModel().getAttributeMap();
		// The removed edge's own attributes go into attributes, while each half receives a copy
		// under its own UUID in derivedAttributes.
		CEModelUtilities.copyObjectAndSubobjectAttributesNoUpdate(Collections.singleton(edPrev), src, attributes);
		CEObjectAttributeMap.copy(edPrev.getUUID(), src, edFirst.getUUID(), derivedAttributes);
		CEObjectAttributeMap.copy(edPrev.getUUID(), src, edSecond.getUUID(), derivedAttributes);

		AlgorithmOperations.AlgorithmState mergeState = new AlgorithmOperations.AlgorithmState(vnew.getModel());
		mergeState.getLayerModifications().put(vnew.getLayer(), layermod);
		mergeState.setAttributeMaps(derivedAttributes, attributes);

		return AlgorithmOperations.execute(OperationManager.OP.COMMIT, vnew.getModel(), mergeState, I18N.MOVE_TOOL.value());
	}

	protected boolean supportsTransformIndividually() {
		return false;
	}

	@Override
	protected IToolOptionRow getCoordinatesToolOption() {
		return new ToolOptionRow(I18N.TRANSLATION.value(), "coordinatesValue", null){

			@Override
			public Type getType() {
				return Type.COORDINATES;
			}

			// The shown coordinates are the current translation components of the UI root
			// transform.
			@Override public Object getValue() { return td.getUIRoot().getTransform().t().c; }
			// A typed value is passed to execute as a float array, which ends in the three-value
			// check of executeInternal.
			@Override protected void setValueImpl(Object value) { execute((float[]) value); }
			
			@Override public Object getDefaultValue() { return 0.0f; }
			// Typed coordinates are disabled while repositioning and whenever no enabled UI
			// component is present.
			@Override public boolean isEnabled() { return !repositionMode && ui != null && ui.isEnabled();}

			@Override
			public Collection<Object> getValues() {
				// Each entry pairs an axis colour with its label, giving one input field per axis
				// in x, y, z order.
				return Arrays.asList(
						new Object[]{
								new Object[]{UI3DMoveAxis.X.color.getSWTColor(), I18N.X_VALUE.value()},
								new Object[]{UI3DMoveAxis.Y.color.getSWTColor(), I18N.Y_VALUE.value()},
								new Object[]{UI3DMoveAxis.Z.color.getSWTColor(), I18N.Z_VALUE.value()}
								});
			}
		};
	}
}
