// Stand-in for the host's UI framework, written from the plug-in's calls: texts of table and combo cells.
package org.corebounce.ui;

import java.util.Map;

/** A column of a table of rows R showing values V (getValue), with the cell texts of tables and attribute combos. */
public class CBTableColumn<R, V> {
	private final Class<V> type;
	private final String title;
	private final int width;

	public CBTableColumn(Class<V> type, String title, int width) {
		this.type = type;
		this.title = title;
		this.width = width;
	}

	public Class<V> getType() { return type; }
	public String getTitle() { return title; }
	public int getWidth() { return width; }

	/** The value of the row shown in the column with that model index (none by default). */
	public V getValue(R row, int modelColumn) {
		return null;
	}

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
