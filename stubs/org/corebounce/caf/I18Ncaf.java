// Stand-in for the host framework's text helper, written from the plug-in's calls.
package org.corebounce.caf;

public final class I18Ncaf {
	private I18Ncaf() {}

	/** Marks a key that has no translation, so the missing text stands out. */
	public static String flagText(String key) {
		return "!" + key + "!";
	}
}
