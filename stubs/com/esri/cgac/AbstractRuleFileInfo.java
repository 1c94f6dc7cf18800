// Stand-in for the host's rule compiler output, written from the plug-in's calls: what a rule file declares.
package com.esri.cgac;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.ISimpleAnnotated;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRuleFileInfo {
	private final String name;
	private final URI uri;
	protected final List<CGAEntry> startRules = new ArrayList<>();
	/** Every rule of the file (start rules too), each with the style it is defined in. */
	protected final List<CGAEntry> rules = new ArrayList<>();
	/** Per style the style it extends; a style without one extends "Default", which extends none. */
	protected final java.util.Map<String, String> parentStyles = new java.util.HashMap<>();
	protected final List<Attribute> attributes = new ArrayList<>();
	/** The styles in declaration order, "Default" first; per style its description and the attribute values it redefines. */
	protected final List<String> declaredStyles = new ArrayList<>(java.util.Collections.singletonList("Default"));
	protected final java.util.Map<String, String> styleDescs = new java.util.HashMap<>();
	protected final java.util.Map<String, java.util.Map<String, Object>> styleValues = new java.util.HashMap<>();

	protected AbstractRuleFileInfo(String name, URI uri) {
		this.name = name;
		this.uri = uri;
	}

	public String getName() { return name; }
	public URI getURI() { return uri; }
	public URI getLocationURI() { return uri; }
	public List<CGAEntry> getStartRules() { return startRules; }
	public List<Attribute> getAttributes() { return attributes; }
	public List<CGAEntry> getRules() { return rules; }
	/** The style the style extends: its declared one, else "Default"; null for "Default" and for undeclared styles. */
	public String getParentStyle(String style) {
		return "Default".equals(style) || !declaredStyles.contains(style) ? null : parentStyles.getOrDefault(style, "Default");
	}
	public List<String> getDeclaredStyles() { return declaredStyles; }
	/** The style's description, "" when it has none. */
	public String getStyleDesc(String style) { return styleDescs.getOrDefault(style, ""); }
	/** The attribute's value in the style: the style's own, else that of the style it extends, and so on; else the declared default. */
	public Object getStyleValue(String style, Attribute attribute) {
		for (int i = 0; style != null && i < declaredStyles.size(); style = getParentStyle(style), i++) { // a cycle of extends ends after every style
			java.util.Map<String, Object> values = styleValues.get(style);
			if (values != null && values.containsKey(attribute.name)) return values.get(attribute.name);
		}
		return attribute.defaultValue;
	}

	/** A rule of the file. */
	public static class CGAEntry implements ISimpleAnnotated {
		private final AbstractRuleFileInfo info;
		private final String name;

		private final java.util.Map<String, String> annotations = new java.util.LinkedHashMap<>();
		private boolean rootRule;
		private double sortKey;
		private String style = "Default";

		public CGAEntry(AbstractRuleFileInfo info, String name) {
			this.info = info;
			this.name = name;
		}

		/** A rule with its annotations; a root rule takes no parameters; the sort key is its place in the file. */
		public CGAEntry(AbstractRuleFileInfo info, String name, java.util.Map<String, String> annotations, boolean rootRule, double sortKey) {
			this(info, name);
			this.annotations.putAll(annotations);
			this.rootRule = rootRule;
			this.sortKey = sortKey;
		}

		/** A rule defined in the style. */
		public CGAEntry(AbstractRuleFileInfo info, String name, java.util.Map<String, String> annotations, boolean rootRule, double sortKey, String style) {
			this(info, name, annotations, rootRule, sortKey);
			this.style = style;
		}

		@Override public String getName() { return name; }
		/** The style the rule is defined in. */
		public String getStyle() { return style; }
		@Override public java.util.Map<String, String> getAnnotations() { return annotations; }
		/** The rule's name qualified by its file's name: "file$rule". */
		public String getFQName() {
			String file = info == null ? "" : new java.io.File(info.getName()).getName();
			return (file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file) + "$" + name;
		}
		public boolean isRootRule() { return rootRule; }
		public double getSortKey() { return sortKey; }
		public AbstractRuleFileInfo getInfo() { return info; }
		@Override public String toString() { return name; }
	}

	/** A declared attribute with its type, default value and enum values. */
	public static class Attribute {
		public final String name;
		public final CGABackendInfo.Type type;
		public final Object defaultValue;
		/** The values its @Enum annotation offers; null without one. */
		public Object[] enumValues;

		public Attribute(String name, CGABackendInfo.Type type, Object defaultValue) {
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
		}
	}
}
