// Stand-in for the host's procedural runtime client, written from the plug-in's calls: the declarations of a rule
// file read line by line from its text (attributes "attr name = value" with their "@Enum" values, rules annotated "@StartRule"); no compiler.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.CGABackendInfo;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuleFileInfo extends AbstractRuleFileInfo implements org.eclipse.jface.viewers.ITreeContentProvider, org.eclipse.jface.viewers.ILabelProvider {
	/** As a flat tree: the start rules, then the attributes ("name = default value"). */
	@Override public Object[] getElements(Object input) {
		java.util.List<Object> l = new java.util.ArrayList<>(startRules);
		l.addAll(attributes);
		return l.toArray();
	}
	@Override public Object[] getChildren(Object parent) { return new Object[0]; }
	@Override public Object getParent(Object element) { return null; }
	@Override public boolean hasChildren(Object element) { return false; }
	@Override public String getText(Object e) { return e instanceof Attribute ? ((Attribute) e).name + " = " + ((Attribute) e).defaultValue : String.valueOf(e); }
	@Override public org.eclipse.swt.graphics.Image getImage(Object e) { return null; }
	@Override public void addListener(org.eclipse.jface.viewers.ILabelProviderListener l) {}
	@Override public void removeListener(org.eclipse.jface.viewers.ILabelProviderListener l) {}
	@Override public boolean isLabelProperty(Object e, String property) { return false; }
	@Override public void dispose() {}

	private static final Pattern ATTR = Pattern.compile("^\\s*attr\\s+(\\w+)\\s*=\\s*(.+?)\\s*$");
	private static final Pattern ANNOTATION = Pattern.compile("^\\s*(@\\w+)\\s*(?:\\((.*)\\))?\\s*$");
	private static final Pattern STYLE = Pattern.compile("^\\s*style\\s+(\\w+)(?:\\s+extends\\s+(\\w+))?");
	private static final Pattern RULE = Pattern.compile("^\\s*(\\w+)\\s*(\\([^)]*\\))?\\s*-->");

	/** A declaration outside any style (or in "Default") declares the attribute; one in another style redefines its value there. */
	private void add(String style, Attribute a) {
		if (style.equals("Default")) attributes.add(a);
		else styleValues.computeIfAbsent(style, k -> new java.util.HashMap<>()).put(a.name, a.defaultValue);
	}

	/** An attribute as "attr name = v" declares it: a quoted string, true / false, a number, else of unknown type. */
	private static Attribute attribute(String name, String v) {
		if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
			return new Attribute(name, CGABackendInfo.Type.STR, v.substring(1, v.length() - 1));
		if (v.equals("true") || v.equals("false"))
			return new Attribute(name, CGABackendInfo.Type.BOOL, Boolean.valueOf(v));
		try {
			return new Attribute(name, CGABackendInfo.Type.FLOAT, Double.valueOf(v));
		} catch (NumberFormatException e) {
			return new Attribute(name, CGABackendInfo.Type.UNKNOWN, v);
		}
	}

	public RuleFileInfo(String name, URI uri, String text) {
		super(name, uri);
		boolean startRule = false;
		java.util.Map<String, String> annotations = new java.util.LinkedHashMap<>();
		int lineNo = 0;
		String style = "Default";
		for (String line : text.split("\\R")) {
			lineNo++;
			Matcher s = STYLE.matcher(line);
			if (s.find()) {
				style = s.group(1);
				if (!declaredStyles.contains(style)) declaredStyles.add(style);
				if (s.group(2) != null) parentStyles.put(style, s.group(2));
				String desc = annotations.get("@Description");
				if (desc != null) styleDescs.put(style, desc.trim().replaceAll("^\"|\"$", ""));
				annotations.clear();
				continue;
			}
			Matcher an = ANNOTATION.matcher(line);
			if (an.find()) {
				annotations.put(an.group(1), an.group(2) == null ? "" : an.group(2));
				if (an.group(1).equals("@StartRule")) startRule = true;
				continue;
			}
			Matcher a = ATTR.matcher(line);
			Matcher r = RULE.matcher(line);
			if (a.find()) {
				Attribute at = attribute(a.group(1), a.group(2));
				String values = annotations.get("@Enum");
				if (values != null) { // the values (quoted, true / false or numbers) separated by commas outside quotes; named options left out
					java.util.List<Object> l = new java.util.ArrayList<>();
					for (String v : values.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
						if (!v.isBlank() && !v.trim().matches("\\w+\\s*=.*")) l.add(attribute("", v.trim()).defaultValue);
					at.enumValues = l.toArray();
				}
				annotations.clear();
				add(style, at);
			} else if (r.find()) {
				String params = r.group(2) == null ? "" : r.group(2).replaceAll("[()\\s]", "");
				CGAEntry rule = new CGAEntry(this, r.group(1), annotations, params.isEmpty(), lineNo, style);
				rules.add(rule);
				if (startRule) startRules.add(rule);
				startRule = false;
				annotations.clear();
			}
		}
	}
}
