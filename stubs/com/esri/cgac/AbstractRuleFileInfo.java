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
	protected final List<Attribute> attributes = new ArrayList<>();

	protected AbstractRuleFileInfo(String name, URI uri) {
		this.name = name;
		this.uri = uri;
	}

	public String getName() { return name; }
	public URI getURI() { return uri; }
	public List<CGAEntry> getStartRules() { return startRules; }
	public List<Attribute> getAttributes() { return attributes; }

	/** A rule of the file. */
	public static class CGAEntry implements ISimpleAnnotated {
		private final AbstractRuleFileInfo info;
		private final String name;

		public CGAEntry(AbstractRuleFileInfo info, String name) {
			this.info = info;
			this.name = name;
		}

		@Override public String getName() { return name; }
		public AbstractRuleFileInfo getInfo() { return info; }
		@Override public String toString() { return name; }
	}

	/** A declared attribute with its type and default value. */
	public static class Attribute {
		public final String name;
		public final CGABackendInfo.Type type;
		public final Object defaultValue;

		public Attribute(String name, CGABackendInfo.Type type, Object defaultValue) {
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
		}
	}
}
