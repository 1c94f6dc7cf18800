// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

/** An edge of a graph model, from one node's port to another's. */
public interface IGMEdge {
	IGMNode getFromGMNode();
	IGMNode getToGMNode();
	GMPort getFromPort();
	GMPort getToPort();
}
