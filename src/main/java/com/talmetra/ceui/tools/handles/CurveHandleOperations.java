/*
 * Builds undoable changes to the curve handle state (straight, smooth or free) of graph edges,
 * each edge taken in one direction. A SetCurveHandleState holds parallel arrays of edges, old and
 * new states and old and new free handles; doing it applies the new values and undoing applies the
 * old ones, and both then report a property change per layer and per model through the model's
 * change core. modify sends a state through the operation manager on commit and plays it forward
 * or back on do, redo and undo. Factory methods turn smooth handles into free ones while keeping
 * their current shape, and split helpers give the two edges made by splitting a curve the handles
 * of the matching halves.
 */
package com.talmetra.ceui.tools.handles;

import static org.corebounce.adapters.ChangeCore.Change.PROPERTY_CHANGED;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphEdge.CurveHandleState;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.GraphUtilities.DirectedEdge;
import com.talmetra.ceui.I18N;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.math.Cubic3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.util.ArrayUtilities;

public class CurveHandleOperations {

    /**
     * Threshold on the squared length of a length-scaled handle; a handle is set only if its
     * squared length is above 0.01, which means a length above 0.1.
     */
    public static final float MIN_HANDLE_LEN_2 = 0.01f;

    /**
     * All five arrays have one slot per directed edge, and slot i of every array refers to
     * edges[i]. A handle is only read when its state is FREE, so the other slots may be null.
     */
    public static final class SetCurveHandleState {
        
        private DirectedEdge[] edges;
        private CurveHandleState[] oldStates;
        private CurveHandleState[] newStates;
        private Vector3Df[] oldHandles;
        private Vector3Df[] newHandles;

        // Used with FREE states:        
        public SetCurveHandleState(DirectedEdge edge, 
                CurveHandleState oldState, 
                CurveHandleState newState,
                Vector3Df oldHandle,
                Vector3Df newHandle) {
            // Wraps a single edge so the same array code serves one edge and many.
            init(new DirectedEdge[] {edge},
                    new CurveHandleState[] { oldState },
                    new CurveHandleState[] { newState },
                    new Vector3Df[] { oldHandle },
                    new Vector3Df[] { newHandle });
        }

        // To switch from FREE to SMOOTH or STRAIGHT:
        public SetCurveHandleState(DirectedEdge[] edges, CurveHandleState newState) {
            // Old states are read from the edges now; an old free handle is stored only when the
            // edge is FREE now, because undo needs it to restore that shape. newHandles stays all
            // null, since non-free states take no handle.
            assert newState != CurveHandleState.FREE;
            CurveHandleState[] oldStates = new CurveHandleState[edges.length];
            CurveHandleState[] newStates = new CurveHandleState[edges.length];
            Vector3Df[] oldHandles = new Vector3Df[edges.length];
            Vector3Df[] newHandles = new Vector3Df[edges.length];
            for (int i = 0; i < edges.length; i++) {
                oldStates[i] = edges[i].edge.getCurveHandleState(edges[i].forward);
                newStates[i] = newState;
                oldHandles[i] = oldStates[i] != CurveHandleState.FREE 
                        ? null 
                        : edges[i].edge.getCurveHandle(null, edges[i].forward);
            }
            init(edges, oldStates, newStates, oldHandles, newHandles);
        }

        // To switch each edge to its own non-FREE state:
        public SetCurveHandleState(DirectedEdge[] edges, CurveHandleState[] newStates) {
            // Same as above, but each edge gets its own target state, and none of them may be
            // FREE.
            assert !ArrayUtilities.contains(newStates, CurveHandleState.FREE);
            CurveHandleState[] oldStates = new CurveHandleState[edges.length];
            Vector3Df[] oldHandles = new Vector3Df[edges.length];
            Vector3Df[] newHandles = new Vector3Df[edges.length];
            for (int i = 0; i < edges.length; i++) {
                oldStates[i] = edges[i].edge.getCurveHandleState(edges[i].forward);
                oldHandles[i] = oldStates[i] != CurveHandleState.FREE 
                        ? null 
                        : edges[i].edge.getCurveHandle(null, edges[i].forward);
            }
            init(edges, oldStates, newStates, oldHandles, newHandles);
        }
        
        public SetCurveHandleState(DirectedEdge[] edges, 
                CurveHandleState[] oldStates,
                CurveHandleState[] newStates,
                Vector3Df[] oldHandles,
                Vector3Df[] newHandles) {
            init(edges, oldStates, newStates, oldHandles, newHandles);
        }

        private void init(DirectedEdge[] edges, 
                CurveHandleState[] oldStates,
                CurveHandleState[] newStates,
                Vector3Df[] oldHandles,
                Vector3Df[] newHandles) {
            // The arrays are stored as given, not copied, so changing them later changes what do
            // and undo apply.
            assert (   edges.length == oldStates.length
                    && edges.length == newStates.length 
                    && edges.length == oldHandles.length 
                    && edges.length == newHandles.length);
            this.edges = edges;
            this.oldStates = oldStates;
            this.newStates = newStates;
            this.oldHandles = oldHandles;
            this.newHandles = newHandles;
        }
                    
        /**
         * The NoUpdate variants change the edges without any notification, so a caller can apply
         * several changes and report them itself.
         */
        public void dodo(CEModel model) {
            dodoNoUpdate(model);
            update(edges, model.getChangeCore());
        }

        public void dodoNoUpdate(CEModel model) {
            for (int i = 0; i < edges.length; i++) {
                setCurveHandle(edges[i], newStates[i], newHandles[i]);
            }
        }

        public void undo(CEModel model) {
            undoNoUpdate(model);
            update(edges, model.getChangeCore());
        }

        public void undoNoUpdate(CEModel model) {
            for (int i = 0; i < edges.length; i++) {
                setCurveHandle(edges[i], oldStates[i], oldHandles[i]);
            }
        }

        /**
         * The handle is only used for FREE; STRAIGHT and SMOOTH take their shape from the edge
         * itself.
         */
        private static void setCurveHandle(DirectedEdge directedEdge, CurveHandleState state, Vector3Df freeHandle) {
            switch (state) {
            case STRAIGHT: 
                directedEdge.edge.setCurveHandleStraight(directedEdge.forward);
                break;
            case SMOOTH: 
                directedEdge.edge.setCurveHandleSmooth(directedEdge.forward);
                break;
            case FREE: 
                directedEdge.edge.setCurveHandleFree(freeHandle, directedEdge.forward);
                break;
            }        
        }

        /**
         * Edges are grouped by their layer; each layer fires one change with its list of edges,
         * then its model fires a change that names the layer. An edge given in both directions
         * appears twice in its layer's list.
         */
        private static void update(DirectedEdge[] directedEdges, ChangeCore<CEModel> core) {
            Map<CEGraphLayer, List<CEGraphEdge<?>>> map = new IdentityHashMap<>();
            for (DirectedEdge directedEdge : directedEdges) {
                CEGraphLayer layer = directedEdge.edge.getLayer();
                List<CEGraphEdge<?>> list = map.get(layer);
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(layer, list);
                }
                list.add(directedEdge.edge);
            }
            for (Map.Entry<CEGraphLayer, List<CEGraphEdge<?>>> e : map.entrySet()) {
                core.change(PROPERTY_CHANGED, e.getKey(), e.getValue());
                core.change(PROPERTY_CHANGED, e.getKey().getModel(), e.getKey());
            }
        }

        /**
         * Returns the internal array itself, not a copy.
         */
        public DirectedEdge[] getEdges() {
            return edges;
        }
    }
    
    /**
     * COMMIT passes the state to the operation manager under the set-curve label; DO and REDO
     * apply the new values and UNDO the old ones. Other operation values do nothing.
     */
    public static void modify(OP op, final CEModel model, SetCurveHandleState state) {
        switch(op) {
            case COMMIT:
                OperationManager.execute(null, I18N.SET_CURVE.value(), model, new Object[] { state });
                break;
            case DO:
            case REDO:
                state.dodo(model);
                break;
            case UNDO:
                state.undo(model);
                break;
        }
    }

    public static SetCurveHandleState createSmooth2FreeState(Collection<DirectedEdge> directedEdges) {
        
        List<DirectedEdge> directedEdges2 = new ArrayList<>();
        for (DirectedEdge de : directedEdges) {
            // Only handles that are SMOOTH in the given direction are converted; all others are
            // skipped.
            if (de.edge.getCurveHandleState(de.forward) != CurveHandleState.SMOOTH) {
                continue;
            }
            directedEdges2.add(de);
        }
        
        final int size = directedEdges2.size ();
        // Null, not an empty state, when no handle is smooth, so callers must check before
        // committing.
        if (size == 0) {
            return null;
        }
        
        DirectedEdge[] edges = directedEdges2.toArray(new DirectedEdge[size]);
        CurveHandleState[] oldStates = new CurveHandleState[size];
        CurveHandleState[] newStates = new CurveHandleState[size];
        Vector3Df[] oldHandles = new Vector3Df[size];
        Vector3Df[] newHandles = new Vector3Df[size];

        for (int i = 0; i < size; i++) {
            oldStates[i] = CurveHandleState.SMOOTH;
            newStates[i] = CurveHandleState.FREE;
            oldHandles[i] = null;
            // The new free handle is the handle the edge computes now, so the curve looks the same
            // once it is free; the old handle stays null because a SMOOTH state needs none.
            newHandles[i] = edges[i].edge.getCurveHandle(null, edges[i].forward);
        }

        return new SetCurveHandleState(
                edges,
                oldStates, newStates,
                oldHandles, newHandles);
    }

    public static SetCurveHandleState createSmooth2FreeState(CEGraphNode graphNode) {
        
        CEGraphLayer layer = graphNode.getLayer();
        if (layer == null) {
            return null;
        }
        
        // Null when the node has no layer or no edge list in the layer's graph context.
        List<? extends CEGraphEdge<?>> list = layer.getGraphContext()._getNode2Seg().get(graphNode);
        if (list == null) {
            return null;
        }
        
        List<DirectedEdge> directedEdges = new ArrayList<>();
        for (CEGraphEdge<?> e : list) {
            // Forward is true when the node is the edge's first node, so the handle converted is
            // the one at this node.
            directedEdges.add(new DirectedEdge(e, e.getNode0() == graphNode));
        }
        
        return createSmooth2FreeState(directedEdges);
    }

    public static void setSplitCurveHandles(
            final Cubic3D originalCurve,  // with handles intact!
            float t, 
            final CEGraphEdge<?> oldEdge,
            final CEGraphEdge<?> newEdge0, 
            final CEGraphEdge<?> newEdge1) {

        // When both ends are STRAIGHT the new edges are left as they are.
        if(oldEdge.getCurveHandleState(true) == CurveHandleState.STRAIGHT &&
                oldEdge.getCurveHandleState(false) == CurveHandleState.STRAIGHT) {
            return;
        }

        setSplitCurveHandles(originalCurve, t, newEdge0, newEdge1);
    }

    private static void setSplitCurveHandles(
            final Cubic3D originalCurve,  // with handles intact!
            float t, 
            final CEGraphEdge<?> newEdge0, 
            final CEGraphEdge<?> newEdge1) {

        // Splitting at t gives four handles: entries 0 and 1 belong to newEdge0 and entries 2 and
        // 3 to newEdge1, each pair in forward then backward order.
        final Vector3Df[] handles = Cubic3D.split(
                originalCurve, new float[] { t });

        final float len0 = newEdge0.length();
        final float len1 = newEdge1.length();

        for (int i = 0; i < 4; i++) {
            final float len = (i < 2 ? len0 : len1);
            // Each handle is scaled in place by one over its new edge's length; for example (0.3,
            // 0, 0) on an edge of length 2 becomes (0.15, 0, 0).
            handles[i].mulEq(1.0f / len);
        }

        for (int i = 0; i < 4; i++) {
            final Vector3Df handle = handles[i];
            // Squared 0.0225 is above 0.01, so that handle is set; (0.1, 0, 0) on an edge of
            // length 1 gives exactly 0.01 and is skipped, and that end keeps its current state.
            if (handle.lengthSquared() > MIN_HANDLE_LEN_2) {
                if (i < 2) {
                    // An even index is the forward end of the edge, so entry 0 is newEdge0 forward
                    // and entry 3 is newEdge1 backward.
                    newEdge0.setCurveHandleFree(handle, i % 2 == 0);
                } else {
                    newEdge1.setCurveHandleFree(handle, i % 2 == 0);
                }
            }
        }
    }
}
