// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

public interface IGraphRenderer {
	IGraphModel getGraphModel();
	/** The view node of a model node, or null when it is not shown. */
	GVNode getGVNode(IGMNode node);
	GVNode[] getGVRootNodes();
}
