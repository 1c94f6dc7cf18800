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

	/** The generation the tree comes from. */
	DerivationContext getDerivationContext();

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

		/**
		 * The attribute values of the node's shape by name: the values of the rule attributes of the derivable the tree
		 * was generated for (the stand-in runtime runs no rule code that could change them per shape).
		 */
		default java.util.Map<String, Object> getAttributeValues() {
			java.util.Map<String, Object> values = new java.util.TreeMap<>();
			DerivationContext context = getShapeTree() == null ? null : getShapeTree().getDerivationContext();
			IDerivable derivable = context == null ? null : context.getDerivable();
			if (derivable != null)
				for (int i = 0; i < derivable.getNumAttributeLists(); i++)
					for (IAttributeSourceRow row : derivable.getAttributeList(i).get())
						if (row.getType() != null && row.getValue(derivable) != null)
							values.put(row.getName(), row.getValue(derivable));
			return values;
		}

		default boolean hasAttributes() {
			return !getAttributeValues().isEmpty();
		}

		private java.util.Set<String> keys(java.util.function.Predicate<Object> kind) {
			java.util.Set<String> keys = new java.util.TreeSet<>();
			getAttributeValues().forEach((k, v) -> {
				if (kind.test(v))
					keys.add(k);
			});
			return keys;
		}

		private static boolean arrayOf(Object v, Class<?> element) {
			return v instanceof Object[] && ((Object[]) v).length > 0 && java.util.Arrays.stream((Object[]) v).allMatch(element::isInstance);
		}

		default java.util.Set<String> getAttrsBoolean() {
			return keys(v -> v instanceof Boolean);
		}

		default java.util.Set<String> getAttrsFloat() {
			return keys(v -> v instanceof Number);
		}

		default java.util.Set<String> getAttrsString() {
			return keys(v -> v instanceof String);
		}

		default java.util.Set<String> getAttrsBoolArrays() {
			return keys(v -> arrayOf(v, Boolean.class));
		}

		default java.util.Set<String> getAttrsFloatArrays() {
			return keys(v -> arrayOf(v, Number.class));
		}

		default java.util.Set<String> getAttrsStringArrays() {
			return keys(v -> arrayOf(v, String.class));
		}

		default Boolean getAttrValueBoolean(String key) {
			return (Boolean) getAttributeValues().get(key);
		}

		default Double getAttrValueDouble(String key) {
			Object v = getAttributeValues().get(key);
			return v == null ? null : ((Number) v).doubleValue();
		}

		default String getAttrValueString(String key) {
			return (String) getAttributeValues().get(key);
		}

		default boolean[] getAttrValueBoolArray(String key) {
			Object[] v = (Object[]) getAttributeValues().get(key);
			boolean[] a = new boolean[v.length];
			for (int i = 0; i < a.length; i++)
				a[i] = (Boolean) v[i];
			return a;
		}

		default double[] getAttrValueDoubleArray(String key) {
			Object[] v = (Object[]) getAttributeValues().get(key);
			double[] a = new double[v.length];
			for (int i = 0; i < a.length; i++)
				a[i] = ((Number) v[i]).doubleValue();
			return a;
		}

		default String[] getAttrValueStringArray(String key) {
			Object[] v = (Object[]) getAttributeValues().get(key);
			return java.util.Arrays.copyOf(v, v.length, String[].class);
		}
	}
}
