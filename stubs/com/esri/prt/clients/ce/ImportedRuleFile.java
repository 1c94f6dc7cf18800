// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo;

import java.net.URI;

/** The declarations of a rule file imported by another under a prefix ("a.b" for nested imports). */
public class ImportedRuleFile extends AbstractRuleFileInfo {
	private final String fullPrefix;

	public ImportedRuleFile(String name, URI uri, String fullPrefix) {
		super(name, uri);
		this.fullPrefix = fullPrefix;
	}

	public String getFullPrefix() { return fullPrefix; }
}
