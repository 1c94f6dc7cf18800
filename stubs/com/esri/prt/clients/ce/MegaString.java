// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

/** A string handed to the runtime. */
public final class MegaString {
	private final String value;

	public MegaString(String value) {
		this.value = value;
	}

	@Override public boolean equals(Object o) { return o instanceof MegaString && ((MegaString) o).value.equals(value); }
	@Override public int hashCode() { return value.hashCode(); }
	@Override public String toString() { return value; }
}
