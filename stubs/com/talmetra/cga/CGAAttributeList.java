// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEModelProvider;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.ListAdapter;

/** The attributes a rule file (or one of its imports, by prefix) declares. */
public class CGAAttributeList extends ListAdapter<CGAAttributeRow> {
	private final CERuleFile ruleFile;
	private final String prefix;
	private final AbstractRuleFileInfo info;
	private final List<CGAAttributeRow> rows = new ArrayList<>();

	/** The rows made, by rule file, prefix and attribute declaration (with its enum values): objects with the same rule file share them. */
	private static final java.util.Map<List<Object>, CGAAttributeRow> SHARED = new java.util.HashMap<>();

	public CGAAttributeList(CERuleFile ruleFile, String prefix, AbstractRuleFileInfo info) {
		this.ruleFile = ruleFile;
		this.prefix = prefix;
		this.info = info;
		synchronized (SHARED) {
			for (AbstractRuleFileInfo.Attribute a : info.getAttributes()) {
				CGAAttributeRow row = SHARED.computeIfAbsent(java.util.Arrays.asList(ruleFile, prefix, a.name, a.type, a.defaultValue, java.util.Arrays.toString(a.enumValues)), k -> new CGAAttributeRow(prefix, a));
				row.info = info;
				rows.add(row);
			}
		}
	}

	/** The attributes of the rule file the rule-base string names; null without a readable rule file. */
	public static CGAAttributeList of(String ruleBase) {
		CERuleFile rf = CERuleFile.getRuleFile(ruleBase);
		RuleFileInfo info = rf == null ? null : rf.getInfo();
		return info == null ? null : new CGAAttributeList(rf, "", info);
	}

	public CERuleFile getRuleFile() { return ruleFile; }
	public String getFullPrefix() { return prefix; }
	public AbstractRuleFileInfo getInfo() { return info; }
	public List<CGAAttributeRow> getHiddenAttributes() { return new ArrayList<>(); }

	@Override protected CGAAttributeRow createRow(CGAAttributeRow reference) { return null; }
	@Override protected List<CGAAttributeRow> getFromModel() { return rows; }

	/** The style the object uses for this rule file, "Default" for the rule's default. */
	public static String getStyle(IDerivable object, AbstractRuleFileInfo info) {
		Object style = ((ICEModelProvider) object).getModel().getAttributeMap().get(object, CEObjectAttributeMap.getStyleKey(info));
		return style == null ? "Default" : style.toString(); // no style set: the rule file's default style
	}

	public List<String> getStyles() { return info.getDeclaredStyles(); }

	/** The style-qualified names of the attributes the style offers (null style: the default); null for an undeclared style. */
	public java.util.Set<String> getAttrsForStyle(String style) {
		if (style != null && !info.getDeclaredStyles().contains(style)) return null;
		java.util.Set<String> names = new java.util.HashSet<>();
		for (CGAAttributeRow row : rows) names.add(row.getNameWithStyle());
		return names;
	}

	public static String getStyle(com.esri.prt.clients.ce.IAttributeSourceProvider object, AbstractRuleFileInfo info) {
		Object style = ((ICEModelProvider) object).getModel().getAttributeMap().get(object, CEObjectAttributeMap.getStyleKey(info));
		return style == null ? "Default" : style.toString(); // no style set: the rule file's default style
	}

	/** The rule file the attributes were compiled from. */
	public CERuleFile getCompilationUnit() { return ruleFile; }
}
