// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.Collection;
import java.util.List;

import org.corebounce.graph.IGMNode;

/** The tree of shapes a generation made: each node a rule applied to a shape, keyed by its path from the root. */
public interface IShapeTree {
	IShapeTreeNode getRoot();

	/** The node with this tree key, or null. */
	IShapeTreeNode getFromTreekey(String treeKey);

	interface IShapeTreeNode extends IGMNode {
		IShapeTree getShapeTree();

		/** The path of child indices from the root ("0" for the root, "0.1" for its second child), equal across generations of the same tree. */
		String getTreeKey();

		IShapeTreeNode getParent();

		List<IShapeTreeNode> getChildren();

		/** Adds every descendant (not the node itself) to result and answers it. */
		<C extends Collection<? super IShapeTreeNode>> C getAllChildren(C result);

		/** Adds every leaf of the subtree (the node itself when it has no children) to result and answers it. */
		<C extends Collection<? super IShapeTreeNode>> C getAllLeaves(C result);

		/** The bounds of the node's shape (null: the stand-in runtime generates no geometry). */
		default org.corebounce.lib3d2.C3DBoundingBox getBoundingBox() {
			return null;
		}

		/** The rule this node applied. */
		String getRule();

		/** The rule file the rule comes from (workspace-relative path), or null. */
		String getRuleFile();
	}
}
