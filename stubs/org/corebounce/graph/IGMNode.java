// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

/** A node of a graph model; it keeps its own incoming and outgoing edges. */
public interface IGMNode {
	/** A copy of the outgoing edges. */
	IGMEdge[] getOut();
	/** A copy of the incoming edges. */
	IGMEdge[] getIn();
	void addOut(IGMEdge edge);
	void addIn(IGMEdge edge);
	void removeOut(IGMEdge edge);
	void removeIn(IGMEdge edge);
}
