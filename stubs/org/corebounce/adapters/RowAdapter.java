// Stand-in for the host's adapter framework, written from the plug-in's calls: the columns of a table of rows.
package org.corebounce.adapters;

import java.util.List;

import org.corebounce.caf.Flags;
import org.eclipse.swt.graphics.Font;

/**
 * The columns of a {@link ListAdapter}'s table: header, width, value type and flags of each, and how a row's cell
 * is read and written. Cells show their value as text: FLOAT columns with DIGITS decimals, null as "?" with
 * NULL_AS_QESTIONMARK (else empty), booleans as a check mark.
 */
public abstract class RowAdapter<T> {
	private String[] names;
	private final int[] widths;
	private final Class<?>[] types;
	private final Flags[] flags;

	public RowAdapter(String[] names, int[] widths, Class<?>[] types, Flags[] flags) {
		this.names = names;
		this.widths = widths;
		this.types = types;
		this.flags = flags;
	}

	/** Columns without headers. */
	public RowAdapter(int[] widths, Class<?>[] types, Flags[] flags) {
		this(new String[widths.length], widths, types, flags);
	}

	public void setColumnNames(String[] names) {
		this.names = names;
	}

	public abstract Object getValue(List<T> rows, T row, int column);

	public abstract void set(List<T> rows, T row, int column, Object value);

	/** A new row made from the reference row (null: a new one); null when the table makes no rows. */
	public T createRow(T reference) {
		return null;
	}

	/** The font of a cell, null for the table's. */
	public Font getFont(T row, int column) {
		return null;
	}

	public int getColumnCount() {
		return widths.length;
	}

	public String getName(int column) {
		return names[column] == null ? "" : names[column];
	}

	public int getWidth(int column) {
		return widths[column];
	}

	public Class<?> getType(int column) {
		return types[column];
	}

	public Flags getFlags(int column) {
		return flags[column] == null ? new Flags() : flags[column];
	}

	/** The text a cell shows for its value. */
	public String getText(List<T> rows, T row, int column) {
		Object value = getValue(rows, row, column);
		Flags f = getFlags(column);
		if (value == null)
			return f.contains(Flags.Flag.NULL_AS_QESTIONMARK) ? "?" : "";
		if (value instanceof Boolean)
			return (Boolean) value ? "\u2713" : "";
		if (value instanceof Number && (f.contains(Flags.Flag.FLOAT) || value instanceof Double || value instanceof Float)) {
			Object digits = f.get(Flags.Flag.DIGITS);
			double d = ((Number) value).doubleValue();
			return digits instanceof Integer ? String.format("%." + digits + "f", d) : Double.toString(d);
		}
		return value.toString();
	}

	/** The value of text typed into a cell of the column: a number for FLOAT and number columns; null when invalid. */
	public Object parse(int column, String text) {
		Class<?> type = getType(column);
		boolean number = getFlags(column).contains(Flags.Flag.FLOAT) || (type != null && Number.class.isAssignableFrom(type));
		if (!number)
			return text;
		try {
			return type == Long.class ? (Object) Long.valueOf(text.trim()) : (Object) Double.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
