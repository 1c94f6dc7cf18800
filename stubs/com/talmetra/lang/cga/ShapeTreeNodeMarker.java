// Stand-in for the host's rule-language support, written from the plug-in's calls: a marker on the rule file of
// a shape-tree node (opening it opens the rule file's editor at the line defining the node's rule), not stored in the
// workspace.
package com.talmetra.lang.cga;

import com.esri.prt.clients.ce.IShapeTree;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.corebounce.io.XFile;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;

public class ShapeTreeNodeMarker implements IMarker {
	public static final String TYPE = "com.talmetra.lang.cga.shapeTreeNode";

	private final IShapeTree.IShapeTreeNode node;
	private final XFile file;
	private final Map<String, Object> attributes = new HashMap<>();

	public ShapeTreeNodeMarker(IShapeTree.IShapeTreeNode node, XFile file) {
		this.node = node;
		this.file = file;
		attributes.put(MESSAGE, node.getRule());
		final int line = ruleLine(file, node.getRule());
		if (line > 0)
			attributes.put(LINE_NUMBER, line);
	}

	/** The line (from 1) of file on which rule is defined ("Rule -->", "Rule(params) -->"), 0 when none. */
	private static int ruleLine(XFile file, String rule) {
		if (file == null || rule == null || !file.isFile())
			return 0;
		final Pattern definition = Pattern.compile("^\\s*" + Pattern.quote(rule) + "\\s*(\\([^)]*\\))?\\s*-->");
		try {
			final List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			for (int i = 0; i < lines.size(); i++)
				if (definition.matcher(lines.get(i).replaceAll("#.*|//.*", "")).find())
					return i + 1;
		} catch (IOException e) {
			// no line: the editor opens at the top
		}
		return 0;
	}

	public IShapeTree.IShapeTreeNode getNode() {
		return node;
	}

	/** The node's rule file: its rule base resolved as a derivable's (in the workspace), taken to its location; null without one. */
	public static XFile getRuleFile(IShapeTree.IShapeTreeNode node) {
		final String ruleFile = node == null ? null : node.getRuleFile();
		if (ruleFile == null)
			return null;
		final IFile file = com.talmetra.cga.CERuleFile.resolveRuleFile(ruleFile);
		if (file != null && file.getLocation() != null)
			return new XFile(file.getLocation().toOSString());
		return new XFile(ruleFile);
	}

	@Override public IResource getResource() { return file == null ? null : XFile.getIResource(file); }
	@Override public boolean exists() { return getResource() != null; }
	@Override public long getId() { return System.identityHashCode(this); }
	@Override public String getType() { return TYPE; }
	@Override public boolean isSubtypeOf(String superType) { return TYPE.equals(superType) || IMarker.TEXT.equals(superType); }
	@Override public long getCreationTime() { return 0; }
	@Override public void delete() {}
	@Override public Object getAttribute(String name) { return attributes.get(name); }
	@Override public int getAttribute(String name, int defaultValue) { return attributes.get(name) instanceof Integer ? (Integer) attributes.get(name) : defaultValue; }
	@Override public String getAttribute(String name, String defaultValue) { return attributes.get(name) instanceof String ? (String) attributes.get(name) : defaultValue; }
	@Override public boolean getAttribute(String name, boolean defaultValue) { return attributes.get(name) instanceof Boolean ? (Boolean) attributes.get(name) : defaultValue; }
	@Override public Map<String, Object> getAttributes() { return new HashMap<>(attributes); }
	@Override public Object[] getAttributes(String[] names) { Object[] r = new Object[names.length]; for (int i = 0; i < names.length; i++) r[i] = attributes.get(names[i]); return r; }
	@Override public void setAttribute(String name, int value) { attributes.put(name, value); }
	@Override public void setAttribute(String name, Object value) { attributes.put(name, value); }
	@Override public void setAttribute(String name, boolean value) { attributes.put(name, value); }
	@Override public void setAttributes(String[] names, Object[] values) { for (int i = 0; i < names.length; i++) attributes.put(names[i], values[i]); }
	@Override public void setAttributes(Map<String, ? extends Object> map) { attributes.clear(); if (map != null) attributes.putAll(map); }
	@Override public <T> T getAdapter(Class<T> adapter) { return null; }

}
