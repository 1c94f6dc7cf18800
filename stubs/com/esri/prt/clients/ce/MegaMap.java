// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.LinkedHashMap;

/** A named map of values handed to the runtime (e.g. the attribute values per generated model). */
public class MegaMap extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
	private final MegaString name;

	public MegaMap(MegaString name, int capacity, boolean accessOrder) {
		super(capacity, 0.75f, accessOrder);
		this.name = name;
	}

	@Override public String toString() { return name + super.toString(); }
}
