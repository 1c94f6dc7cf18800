// Stand-in for the host's procedural runtime client, written from the plug-in's calls: the declarations of a rule
// file read line by line from its text (attributes "attr name = value", rules annotated "@StartRule"); no compiler.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.CGABackendInfo;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RuleFileInfo extends AbstractRuleFileInfo {
	private static final Pattern ATTR = Pattern.compile("^\\s*attr\\s+(\\w+)\\s*=\\s*(.+?)\\s*$");
	private static final Pattern RULE = Pattern.compile("^\\s*(\\w+)\\s*(\\([^)]*\\))?\\s*-->");

	public RuleFileInfo(String name, URI uri, String text) {
		super(name, uri);
		boolean startRule = false;
		for (String line : text.split("\\R")) {
			if (line.trim().startsWith("@StartRule")) {
				startRule = true;
				continue;
			}
			Matcher a = ATTR.matcher(line);
			Matcher r = RULE.matcher(line);
			if (a.find()) {
				String v = a.group(2);
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
					attributes.add(new Attribute(a.group(1), CGABackendInfo.Type.STR, v.substring(1, v.length() - 1)));
				else if (v.equals("true") || v.equals("false"))
					attributes.add(new Attribute(a.group(1), CGABackendInfo.Type.BOOL, Boolean.valueOf(v)));
				else {
					try {
						attributes.add(new Attribute(a.group(1), CGABackendInfo.Type.FLOAT, Double.valueOf(v)));
					} catch (NumberFormatException e) {
						attributes.add(new Attribute(a.group(1), CGABackendInfo.Type.UNKNOWN, v));
					}
				}
			} else if (r.find()) {
				if (startRule) startRules.add(new CGAEntry(this, r.group(1)));
				startRule = false;
			}
		}
	}
}
