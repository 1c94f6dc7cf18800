// Stand-in for the host's procedural runtime client, written from the plug-in's calls: a shape tree frozen with the
// derivation context that made it.
package com.esri.prt.clients.ce;

public class ImmutableShapeTree implements IShapeTree {
	/** A node of a frozen tree; nodes compare by their tree keys. */
	public abstract static class ImmutableShapeTreeNode implements IShapeTree.IShapeTreeNode, Comparable<ImmutableShapeTreeNode> {
		@Override
		public abstract ImmutableShapeTree getShapeTree();

		@Override
		public int compareTo(ImmutableShapeTreeNode other) {
			return getTreeKey().compareTo(other.getTreeKey());
		}
	}

	private final IShapeTree tree;
	private final DerivationContext context;

	public ImmutableShapeTree(IShapeTree tree, DerivationContext context) {
		this.tree = tree;
		this.context = context;
	}

	public DerivationContext getDerivationContext() {
		return context;
	}

	@Override public IShapeTreeNode getRoot() { return tree.getRoot(); }
	@Override public IShapeTreeNode getFromTreekey(String treeKey) { return tree.getFromTreekey(treeKey); }
}
