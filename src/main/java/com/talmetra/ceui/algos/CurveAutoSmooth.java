/*
 * Sets the curve handle state of each directed edge in the selection. loadParams reads the
 * threshold and the horizontal flag and collects the directed edges. run then chooses a state for
 * each edge from the geometry at its node0, and finish commits all of them in one
 * SetCurveHandleState. A threshold of 0 makes every edge straight, and 180 without horizontal
 * optimize makes every edge smooth; in those two cases newStates stays null and run does nothing.
 */
package com.talmetra.ceui.algos;

import static com.talmetra.cemodel.GraphUtilities.getEdgeSlope;
import static com.talmetra.cemodel.GraphUtilities.getNodeAngle;
import static com.talmetra.ceui.commands.SetCurveCommand.getDirectedEdges;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphEdge.CurveHandleState;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.GraphUtilities.DirectedEdge;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.tools.handles.CurveHandleOperations;
import com.talmetra.ceui.tools.handles.CurveHandleOperations.SetCurveHandleState;

import java.util.Collection;
import java.util.List;

import org.corebounce.operations.OperationManager.OP;
import org.eclipse.core.runtime.IProgressMonitor;

public final class CurveAutoSmooth implements ICEAlgorithm<CurveAutoSmoothAttributes> {

	private CEModel model;

	@Override
	public void dispose() {
	}

	@Override
	public void init(CEModel model) {
		this.model = model;
	}
	float angle;
        boolean horizontalOptimize;
        DirectedEdge [] edges;
        CurveHandleState [] newStates;

	@Override
	public void loadParams(Collection<?> params, CurveAutoSmoothAttributes attributes) {
	    this.angle = attributes.getThresholdAngle();
	    this.horizontalOptimize = attributes.getHorizontalOptimize();
	    this.edges = getDirectedEdges(params.toArray());

	    // Because && binds tighter than ||, this reads angle == 0 || (angle == 180 &&
	    // !horizontalOptimize), which are the two cases finish handles without per-edge states.
	    this.newStates = angle == 0 || angle == 180 && !horizontalOptimize ? null : new CurveHandleState[edges.length];
	}
	
	
    @Override
	public void run(IProgressMonitor monitor) {
        if(this.newStates == null) return;
		// With the default threshold of 30 the limit is 150 degrees, about 2.618 radians, and an
		// edge becomes smooth only when its node angle is above that.
		float angleLimit = (float) Math.toRadians(180 - angle);

		for(int i = 0; i < edges.length; ++i) {
		    CEGraphNode node0 = edges[i].getNode0();
                    List<CEGraphEdge> edgesAtNode = (List<CEGraphEdge>) node0.getLayer().getGraphContext()._getNode2Seg().get(node0);
                    // Ends and junctions, meaning any node without exactly two edges, always get a
                    // straight handle.
                    if(edgesAtNode.size() != 2) {
                        newStates[i] = CurveHandleState.STRAIGHT;
                    } else {
                        CEGraphEdge e1 = edges[i].edge;
                        // e2 is the other edge at node0.
                        CEGraphEdge e2 = edgesAtNode.get(0) == e1 ? edgesAtNode.get(1) : edgesAtNode.get(0);
                        // A nearly flat edge (|slope| < 0.05) next to a steep one (|slope| > 0.15)
                        // is kept straight.
                        if(horizontalOptimize && Math.abs(getEdgeSlope(e2)) > 0.15F && Math.abs(getEdgeSlope(e1)) < 0.05F) {
                            newStates[i] = CurveHandleState.STRAIGHT;
                        } else {
                            newStates[i] = getNodeAngle(e1, e2) > angleLimit ? CurveHandleState.SMOOTH : CurveHandleState.STRAIGHT;
                        }
                    }
		}
	}

	@Override
	public void finish() {
        // loadParams allocates newStates in every other case, so this holds whenever finish
        // follows loadParams.
        assert (angle == 0 || (angle == 180 && !horizontalOptimize) || newStates != null);

		if(angle == 0) {
		    CurveHandleOperations.modify(OP.COMMIT, model, new SetCurveHandleState(edges, CurveHandleState.STRAIGHT));
		} else if(angle == 180 && !horizontalOptimize) {
		    CurveHandleOperations.modify(OP.COMMIT, model, new SetCurveHandleState(edges, CurveHandleState.SMOOTH));
		} else {
		    CurveHandleOperations.modify(OP.COMMIT, model, new SetCurveHandleState(edges, newStates));
		}
	}
	
    public String getName() {
        return I18N.CURVES_AUTO_SMOOTH.value();
    }

}
