// Stand-in for the host framework's text helper, written from the plug-in's calls.
package org.corebounce.caf;

public final class I18Ncaf {
	private I18Ncaf() {}

	/** Marks a key that has no translation, so the missing text stands out. */
	public static String flagText(String key) {
		return "!" + key + "!";
	}

	/** The text an object shows (e.g. the label of a field's button handler): its toString. */
	public static String t(Object object) {
		return object == null ? "" : object.toString();
	}

	/** Marks text that is not to be translated (e.g. a user's layer name): the text itself. */
	public static String addNonNLS(String text) {
		return text;
	}
}
