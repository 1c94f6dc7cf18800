// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;

/** A heading row grouping the attributes below it. */
public class CGAAttributeGroup extends CGAAttributeRow {
	public CGAAttributeGroup(String prefix, AbstractRuleFileInfo.Attribute heading) {
		super(prefix, heading);
	}

	private final java.util.List<CGAAttributeRow> children = new java.util.ArrayList<>();

	public java.util.List<CGAAttributeRow> getChildren() {
		return children;
	}
}
