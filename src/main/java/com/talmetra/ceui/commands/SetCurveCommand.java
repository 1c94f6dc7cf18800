/*
 * Turns selected graph edges and nodes, or the sources of selected derivables, into directed edges
 * and applies a curve handle state to them. Two commands commit either the smooth or the straight
 * state through a single modify call, and a third runs the auto-smooth algorithm with attributes
 * that stay with the command instance.
 */
package com.talmetra.ceui.commands;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphEdge.CurveHandleState;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.GraphUtilities.DirectedEdge;
import com.talmetra.ceui.algos.CurveAutoSmooth;
import com.talmetra.ceui.algos.CurveAutoSmoothAttributes;
import com.talmetra.ceui.tools.handles.CurveHandleOperations;
import com.talmetra.ceui.tools.handles.CurveHandleOperations.SetCurveHandleState;
import com.talmetra.cga.Derivable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.operations.OperationManager.OP;
import org.eclipse.swt.widgets.Event;

public class SetCurveCommand
{
	/**
	 * Each edge contributes both of its directions. Each node contributes every edge its layer's
	 * graph context maps to it, oriented by which end the node is on. Objects that are neither
	 * edges nor nodes, once resolved, are skipped. An empty input yields an empty array.
	 */
	public static DirectedEdge[] getDirectedEdges(Object[] objects)
	{
		Set<DirectedEdge> edges = new HashSet<DirectedEdge>();
		for (Object object : objects)
		{
			if (object instanceof Derivable)
				object = ((Derivable)object).getDerivableSource();
			if (object instanceof CEGraphEdge)
			{
				edges.add(new DirectedEdge((CEGraphEdge) object, true));
				edges.add(new DirectedEdge((CEGraphEdge) object, false));
			}
			else if (object instanceof CEGraphNode)
			{
				CEGraphLayer layer = ((CEGraphNode) object).getLayer();
				// A node without a layer contributes no edges.
				if (layer != null)
					for (CEGraphEdge e : (List<CEGraphEdge>) (List) layer.getGraphContext()._getNode2Seg().get((CEGraphNode) object))
						edges.add(new DirectedEdge(e, e.getNode0() == object));
			}
		}
		return edges.toArray(new DirectedEdge[edges.size()]);
	}
	
	public static class SetCurveSmoothCommand extends CEAbstractCommand
	{
		@Override
		public void execute(Event trigger, CEModel model)
		{
			execute(model, model.getSelectionProvider().getSelectedObjects());
		}

		/**
		 * Static so that callers can apply the state to any set of objects, not just the current
		 * selection.
		 */
		public static void execute(CEModel model, Object[] objects)
		{
			DirectedEdge[] edges = getDirectedEdges(objects);
			SetCurveHandleState data = new SetCurveHandleState(edges, CurveHandleState.SMOOTH);
			CurveHandleOperations.modify(OP.COMMIT, model, data);
		}
	}

	public static class SetCurveStraightCommand extends CEAbstractCommand
	{
		@Override
		public void execute(Event trigger, CEModel model)
		{
			execute(model, model.getSelectionProvider().getSelectedObjects());
		}
		
		public static void execute(CEModel model, Object[] objects)
		{
			DirectedEdge[] edges = getDirectedEdges(objects);
			SetCurveHandleState data = new SetCurveHandleState(edges, CurveHandleState.STRAIGHT);
			CurveHandleOperations.modify(OP.COMMIT, model, data);
		}
	}

	public static class CurveAutoSmoothCommand extends CEAlgoCommand<CurveAutoSmoothAttributes, CurveAutoSmooth>
	{
		/**
		 * One attribute object per command instance is returned as the initial attributes, so
		 * values carry over between runs, while getDefaultAttributes always returns a fresh
		 * instance.
		 */
		private CurveAutoSmoothAttributes attr = new CurveAutoSmoothAttributes();
		
		public CurveAutoSmoothCommand()
		{
			super(Mode.INTERACTIVE_NON_MODAL);
		}
		
		@Override
		protected CurveAutoSmoothAttributes getInitialAttributes()
		{
			return attr;
		}
		
		@Override
		protected CurveAutoSmoothAttributes getDefaultAttributes()
		{
			return new CurveAutoSmoothAttributes();
		}
		
		@Override
		protected CurveAutoSmooth createAlgorithm()
		{
			return new CurveAutoSmooth();
		}
	}
}
