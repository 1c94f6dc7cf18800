// Stand-in for the host framework's graph model and view, written from the plug-in's calls.
package org.corebounce.graph;

public abstract class AbstractGMEdge implements IGMEdge {
	private final IGMNode from, to;

	protected AbstractGMEdge(IGMNode from, IGMNode to) {
		this.from = from;
		this.to = to;
	}

	@Override
	public IGMNode getFromGMNode() {
		return from;
	}

	@Override
	public IGMNode getToGMNode() {
		return to;
	}
}
