// Stand-in for the host's scene model, written from the plug-in's calls: a layer of a graph (street network).
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.IC3DObject;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Holds the nodes and edges of a graph as its objects; its generator makes street shapes while enabled. In the scene
 * tree it shows two sublayers, the network (its nodes and edges) and the blocks; the objects of a hidden sublayer are
 * not shown in 3D (nor picked).
 */
public class CEGraphLayer<N extends CEGraphNode, E extends CEGraphEdge<N>> extends CELayer implements ICEMergeableLayer {
	public static final Class<CEGraphLayer> TYPE = CEGraphLayer.class;

	private boolean generatorEnabled = true;
	private final Sublayer network = new Sublayer("Network", 0), blocks = new Sublayer("Blocks", 1);

	/** The network (its nodes and edges) or the blocks of the layer; showing or hiding it redraws the layer. */
	final class Sublayer implements CELayer.ISublayerWorkbenchAdapter {
		private final String label;
		private final int category;
		private boolean visible = true;

		Sublayer(String label, int category) {
			this.label = label;
			this.category = category;
		}

		@Override
		public Object[] getChildren(Object element) {
			List<ICELayerObject> children = new ArrayList<>();
			for (ICELayerObject o : getLayerObjects())
				if (sublayerOf(o) == this)
					children.add(o);
			return children.toArray();
		}

		@Override
		public org.eclipse.jface.resource.ImageDescriptor getImageDescriptor(Object element) {
			return null;
		}

		@Override
		public String getLabel(Object element) {
			return label;
		}

		@Override
		public Object getParent(Object element) {
			return CEGraphLayer.this;
		}

		@Override
		public int getSortCategory() {
			return category;
		}

		@Override
		public CELayer getLayer() {
			return CEGraphLayer.this;
		}

		@Override
		public boolean isVisible() {
			return visible;
		}

		@Override
		public void toggleVisibility(TreeItem item) {
			visible = !visible;
			fireChanged(ChangeCore.Change.PROPERTY_CHANGED, getModel(), CEGraphLayer.this);
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/** In the scene tree: the network (index 0) and the blocks (index 1). */
	@Override
	public Object[] getChildren(Object element) {
		return new Object[] { network, blocks };
	}

	/** The sublayer holding the object: the blocks for a block, else the network. */
	Sublayer sublayerOf(Object object) {
		return object instanceof ICEStreetBlock ? blocks : network;
	}

	/** As a layer's, without the objects of a hidden sublayer. */
	@Override
	public void getScene3DObjects(IScene3DObjectFilter filter, Collection<? super IC3DObject> result) {
		super.getScene3DObjects((layer, o) -> (o == this || sublayerOf(o).isVisible()) && filter.accept(layer, o), result);
	}

	public CEGraphLayer() {
		super("Graph");
	}

	/** Adds the object and, for a node, the segments ending at it (a segment needs both its nodes). */
	@Override
	public void expandForDelete(ICELayerObject object, java.util.Set<ICELayerObject> toDelete) {
		super.expandForDelete(object, toDelete);
		if (object instanceof CEGraphNode)
			toDelete.addAll(((CEGraphNode<?>) object).getConnectedEdges());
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
