// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

import java.util.Collection;

public interface IGraphModel {
	void addNodes(Collection<? extends IGMNode> nodes);
	/** Adds the edges (and their end nodes); each edge is registered with its nodes. */
	void addEdges(IGMEdge[] edges);
	IGMNode[] getGMNodes();
	IGMEdge[] getGMEdges();
	/** The nodes without incoming edges, in the order added. */
	IGMNode[] getGMRootNodes();
}
