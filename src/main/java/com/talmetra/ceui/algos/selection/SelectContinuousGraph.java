/*
 * Selects the graph edges that continue the user's selected edges within a maximum angle, then
 * replaces the model selection with those edges and their nodes. loadParams unwraps derivable
 * objects to their source, collects the selected edges and their distinct layers, and reads the
 * angle settings. run passes them to GraphUtilities.findContinuousEdges. finish publishes the
 * result. The calls must come in the order loadParams, run, finish, because run reads the fields
 * that loadParams fills and finish reads the field that run fills.
 */
package com.talmetra.ceui.algos.selection;

import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.GraphUtilities;
import com.talmetra.cemodel.ICEAlgorithm;
import com.talmetra.ceui.I18N;
import com.talmetra.cga.Derivable;

import java.util.ArrayList;
import java.util.Collection;

import org.corebounce.collections.IdentityHashSet;
import org.eclipse.core.runtime.IProgressMonitor;

public final class SelectContinuousGraph implements ICEAlgorithm<SelectContinuousGraphAttributes> {
	
	private SelectContinuousGraphAttributes.MaxAngleGroup ATTR;
	private CEModel model;
	
	ArrayList<CEGraphEdge<?>> edges; // selected graph edges
	ArrayList<CEGraphLayer<?, ?>> layers; // layers containing the selected edges
	Collection<CEGraphEdge<?>> result;

	@Override
	public void init(final CEModel model) {
		this.model = model;
	}

	@Override
	public void loadParams(final Collection<?> selection, final SelectContinuousGraphAttributes attributes) {
		ATTR = attributes.maxAngleGroup;
		
		// This replaces the model given to init with the provider's current model, and finish
		// selects in that model.
		model = CEModelProvider.getDefault().getCurrentModel();
		edges = new ArrayList<>();
		layers = new ArrayList<>();
		
		for (Object e : selection) {
			if (e instanceof Derivable) e = ((Derivable)e).getDerivableSource();
			if (e instanceof CEGraphEdge) {
				final CEGraphEdge<?> currentEdge = (CEGraphEdge<?>) e;
				edges.add(currentEdge);
				final CEGraphLayer<?, ?> parLayer = currentEdge.getLayer();
				// A linear contains check keeps each layer in the list once, even when several
				// selected edges share it.
				if (!layers.contains(parLayer))
					layers.add(parLayer);
			}
		}
	}

	@Override
	public void run(final IProgressMonitor monitoring) {
		// The setting is in degrees, but the search takes radians: the default 22.5 degrees
		// becomes about 0.3927 radians.
		result = GraphUtilities.findContinuousEdges(edges, layers, (float)Math.toRadians(ATTR.MAX_ANGLE));
	}

	@Override
	public void finish() {
		// An identity set stores a node shared by several result edges only once.
		IdentityHashSet<Object> currentSelection = new IdentityHashSet<>();
		for (CEGraphEdge<?> e : result) {
			currentSelection.add(e);
			for (CEGraphNode<?> n : e.getNodes())
				currentSelection.add(n);
		}
		model.getUI().getSelector().setModelSelection(currentSelection);
	}

	@Override
	public void dispose() {
	}

	@Override
	public String getName() {
		return I18N.SELECT_CONTINUOUS_GRAPH_OBJECTS.value();
	}

}
