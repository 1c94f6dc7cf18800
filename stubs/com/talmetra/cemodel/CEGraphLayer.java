// Stand-in for the host's scene model, written from the plug-in's calls: a layer of a graph (street network).
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Holds the nodes and edges of a graph as its objects; its generator makes street shapes while enabled. */
public class CEGraphLayer<N extends CEGraphNode, E extends CEGraphEdge<N>> extends CELayer implements ICEMergeableLayer {
	public static final Class<CEGraphLayer> TYPE = CEGraphLayer.class;

	private boolean generatorEnabled = true;

	public CEGraphLayer() {
		super("Graph");
	}

	/** The nodes among the layer's objects. */
	public List<CEGraphNode> getNodes() {
		List<CEGraphNode> nodes = new ArrayList<>();
		for (ICELayerObject o : getLayerObjects()) {
			if (o instanceof CEGraphNode) {
				nodes.add((CEGraphNode) o);
			}
		}
		return nodes;
	}

	/** The connectivity of the graph. */
	public static final class GraphContext {
		private final CELayer layer;

		GraphContext(CELayer layer) {
			this.layer = layer;
		}

		/** Each node with the edges ending at it. */
		public Node2Seg _getNode2Seg() {
			Node2Seg map = new Node2Seg();
			for (ICELayerObject o : layer.getLayerObjects())
				if (o instanceof CEGraphEdge)
					for (Object n : ((CEGraphEdge<?>) o).getNodes())
						map.computeIfAbsent((CEGraphNode) n, k -> new ArrayList<>()).add((CEGraphEdge) o);
			return map;
		}
	}

	/** The edges at each node (by identity); a raw list, as callers read it as edges of any kind. */
	@SuppressWarnings("serial")
	public static final class Node2Seg extends java.util.IdentityHashMap<CEGraphNode, List<CEGraphEdge>> {
		@SuppressWarnings("rawtypes")
		public List get(CEGraphNode node) {
			return super.get(node);
		}
	}

	public GraphContext getGraphContext() {
		return new GraphContext(this);
	}

	public void enableGenerator(boolean enable) {
		generatorEnabled = enable;
	}
}
