// Stand-in for the host's UI framework, written from the plug-in's calls: texts of table and combo cells.
package org.corebounce.ui;

import java.util.Map;

/** Cell texts of tables and attribute combos. */
public final class CBTableColumn {
	private CBTableColumn() {}

	public static final Map<Boolean, String> BOOLEAN_LABELS = Map.of(Boolean.TRUE, "true", Boolean.FALSE, "false");
	public static final String BROWSE = "Browse...";
	public static final String PICK_COLOR = "Pick color...";
	public static final String DEFAULT = "Default";
	public static final String CONNECT_ATTRIBUTE = "Connect Attribute...";

	/** True for text that looks like a file path: a name with an extension of 1 to 5 letters or digits. */
	public static boolean mayBeFileName(String text) {
		return text != null && text.matches("(?s)[^\\s?*<>|\"]*[^/\\\\.\\s]\\.[A-Za-z0-9]{1,5}");
	}
}
