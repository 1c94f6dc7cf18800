// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GraphModel implements IGraphModel {
	private final Set<IGMNode> nodes = new LinkedHashSet<>();
	private final List<IGMEdge> edges = new ArrayList<>();

	@Override
	public void addNodes(Collection<? extends IGMNode> added) {
		nodes.addAll(added);
	}

	@Override
	public void addEdges(IGMEdge[] added) {
		for (IGMEdge e : added) {
			nodes.add(e.getFromGMNode());
			nodes.add(e.getToGMNode());
			edges.add(e);
			e.getFromGMNode().addOut(e);
			e.getToGMNode().addIn(e);
		}
	}

	@Override
	public IGMNode[] getGMNodes() {
		return nodes.toArray(new IGMNode[0]);
	}

	@Override
	public IGMEdge[] getGMEdges() {
		return edges.toArray(new IGMEdge[0]);
	}

	@Override
	public IGMNode[] getGMRootNodes() {
		final List<IGMNode> roots = new ArrayList<>();
		for (IGMNode n : nodes)
			if (n.getIn().length == 0)
				roots.add(n);
		return roots.toArray(new IGMNode[0]);
	}
}
