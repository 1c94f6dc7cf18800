// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

import java.util.Collection;

/** A part showing a graph. */
public interface IGraphViewPart {
	IGraphRenderer getGraphRenderer();
	Collection<GVNode> getGVNodeSelection();
	GVNode getGVHover();
}
