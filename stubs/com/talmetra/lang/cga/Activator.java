// Stand-in for the host's rule-language plug-in, written from the plug-in's calls.
package com.talmetra.lang.cga;

public final class Activator {
	private Activator() {}

	/** The rule-language plug-in's id (its icons are loaded under it). */
	public static final String ID = "com.talmetra.lang.cga";
}
