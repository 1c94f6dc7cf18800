// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/** The nodes of an IGraphModel input. */
public class GraphContentProvider implements IStructuredContentProvider {
	@Override
	public Object[] getElements(Object input) {
		return input instanceof IGraphModel ? ((IGraphModel) input).getGMNodes() : new Object[0];
	}
}
