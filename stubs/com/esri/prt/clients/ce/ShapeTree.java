// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.corebounce.graph.IGMEdge;

/** A shape tree held in memory; nodes are added under their parent. */
public class ShapeTree implements IShapeTree {
	private final Node root;

	public ShapeTree(String rule, String ruleFile) {
		root = new Node(this, null, "0", rule, ruleFile);
	}

	private static final java.util.regex.Pattern RULE = java.util.regex.Pattern.compile("^\\s*(\\w+)\\s*(\\([^)]*\\))?\\s*-->(.*)$");
	private static final java.util.regex.Pattern NAME = java.util.regex.Pattern.compile("\\b[A-Za-z_]\\w*\\b");
	private static final int MAX_DEPTH = 16;

	/**
	 * The tree a start rule makes from a rule file's text ("Name --> body" rules, a body running to the next
	 * rule): each node's children are the rules its body invokes, in order; a rule already on the path is not
	 * expanded again. Without text the tree is the root alone.
	 */
	public static ShapeTree fromRules(String startRule, String ruleFile, String text) {
		final ShapeTree tree = new ShapeTree(startRule, ruleFile);
		if (text == null)
			return tree;
		final java.util.Map<String, StringBuilder> bodies = new java.util.LinkedHashMap<>();
		StringBuilder body = null;
		for (String line : text.split("\\R")) {
			final String code = line.replaceAll("#.*|//.*", "");
			final java.util.regex.Matcher m = RULE.matcher(code);
			if (m.find())
				bodies.put(m.group(1), body = new StringBuilder(m.group(3)));
			else if (body != null)
				body.append(' ').append(code);
		}
		expand(tree.root, bodies, new java.util.HashSet<>(Collections.singleton(startRule)), 0);
		return tree;
	}

	private static void expand(Node node, java.util.Map<String, StringBuilder> bodies, java.util.Set<String> path, int depth) {
		final StringBuilder body = bodies.get(node.rule);
		if (body == null || depth >= MAX_DEPTH)
			return;
		for (java.util.regex.Matcher r = REPORT.matcher(body); r.find();)
			node.tree.reports.add(new java.util.AbstractMap.SimpleImmutableEntry<>(r.group(1), Double.valueOf(r.group(2))));
		final java.util.regex.Matcher m = NAME.matcher(body);
		while (m.find()) {
			final String name = m.group();
			if (bodies.containsKey(name) && !path.contains(name)) {
				final Node child = node.addChild(name);
				path.add(name);
				expand(child, bodies, path, depth + 1);
				path.remove(name);
			}
		}
	}

	/** report("key", number) calls of the rules applied, once per node applying the rule. */
	private static final java.util.regex.Pattern REPORT = java.util.regex.Pattern.compile("\\breport\\s*\\(\\s*\"([^\"]*)\"\\s*,\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*\\)");
	private final List<java.util.Map.Entry<String, Double>> reports = new ArrayList<>();

	/** What the applied rules reported (key, value), in the order the rules were applied. */
	public List<java.util.Map.Entry<String, Double>> getReports() {
		return Collections.unmodifiableList(reports);
	}

	private DerivationContext context;

	@Override
	public DerivationContext getDerivationContext() {
		return context;
	}

	/** Ties the tree to the generation that made it. */
	public void setDerivationContext(DerivationContext context) {
		this.context = context;
	}

	@Override
	public Node getRoot() {
		return root;
	}

	@Override
	public IShapeTreeNode getFromTreekey(String treeKey) {
		if (treeKey == null || !treeKey.startsWith("0"))
			return null;
		IShapeTreeNode node = root;
		for (String part : treeKey.substring(1).split("\\.")) {
			if (part.isEmpty())
				continue;
			final int i = Integer.parseInt(part);
			if (i >= node.getChildren().size())
				return null;
			node = node.getChildren().get(i);
		}
		return node;
	}

	public static final class Node implements IShapeTreeNode {
		private final ShapeTree tree;
		private final Node parent;
		private final String key, rule, ruleFile;
		private final List<IShapeTreeNode> children = new ArrayList<>();
		private final List<IGMEdge> in = new ArrayList<>(), out = new ArrayList<>();

		Node(ShapeTree tree, Node parent, String key, String rule, String ruleFile) {
			this.tree = tree;
			this.parent = parent;
			this.key = key;
			this.rule = rule;
			this.ruleFile = ruleFile;
		}

		/** A new child applying rule (from the same rule file). */
		public Node addChild(String childRule) {
			final Node child = new Node(tree, this, key + "." + children.size(), childRule, ruleFile);
			children.add(child);
			return child;
		}

		@Override public IShapeTree getShapeTree() { return tree; }
		@Override public String getTreeKey() { return key; }
		@Override public Node getParent() { return parent; }
		@Override public List<IShapeTreeNode> getChildren() { return Collections.unmodifiableList(children); }
		@Override public String getRule() { return rule; }
		@Override public String getRuleFile() { return ruleFile; }

		/** This node and all nodes below it (the Model Hierarchy's graph is made of them: a tree of the root alone shows its root). */
		@Override
		public <C extends Collection<? super IShapeTreeNode>> C getAllChildren(C result) {
			result.add(this);
			for (IShapeTreeNode c : children)
				c.getAllChildren(result);
			return result;
		}

		@Override
		public <C extends Collection<? super IShapeTreeNode>> C getAllLeaves(C result) {
			if (children.isEmpty())
				result.add(this);
			for (IShapeTreeNode c : children)
				c.getAllLeaves(result);
			return result;
		}

		@Override public IGMEdge[] getOut() { return out.toArray(new IGMEdge[0]); }
		@Override public IGMEdge[] getIn() { return in.toArray(new IGMEdge[0]); }
		@Override public void addOut(IGMEdge edge) { out.add(edge); }
		@Override public void addIn(IGMEdge edge) { in.add(edge); }
		@Override public void removeOut(IGMEdge edge) { out.remove(edge); }
		@Override public void removeIn(IGMEdge edge) { in.remove(edge); }

		@Override
		public String toString() {
			return rule;
		}
	}
}
