// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel.attributes;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A table of values of one type, stored row by row; a single row is a list. */
public class Array2D<T> {
	private final Class<T> type;
	private final List<List<T>> rows = new ArrayList<>();
	private int numColumns;

	public Array2D(Class<T> type, int numRows, int numColumns, T value) {
		this.type = type;
		this.numColumns = numColumns;
		for (int r = 0; r < numRows; r++)
			rows.add(new ArrayList<>(java.util.Collections.nCopies(numColumns, value)));
	}

	@SuppressWarnings("unchecked")
	public static <T> Array2D<T> create(int numRows, int numColumns, T value) {
		return new Array2D<>((Class<T>) value.getClass(), numRows, numColumns, value);
	}

	public Array2D<T> copy() {
		Array2D<T> c = new Array2D<>(type, 0, numColumns, null);
		for (List<T> row : rows)
			c.rows.add(new ArrayList<>(row));
		return c;
	}

	public Class<T> getType() {
		return type;
	}

	public int getNumRows() {
		return rows.size();
	}

	public int getNumColumns() {
		return numColumns;
	}

	public T get(int row, int col) {
		return rows.get(row).get(col);
	}

	public void set(int row, int col, Object value) {
		rows.get(row).set(col, type.cast(value));
	}

	/** All values, row by row: a double[] for Double values, a boolean[] for Boolean ones, else an array of the type. */
	public Object getValues() {
		int n = rows.size() * numColumns;
		Object values = type == Double.class ? new double[n] : type == Boolean.class ? new boolean[n] : Array.newInstance(type, n);
		int i = 0;
		for (List<T> row : rows)
			for (T v : row)
				Array.set(values, i++, v == null && type == Double.class ? Double.NaN : v == null && type == Boolean.class ? Boolean.FALSE : v);
		return values;
	}

	public void insertRow(int index, boolean above, T value) {
		rows.add(above ? index : index + 1, new ArrayList<>(java.util.Collections.nCopies(numColumns, value)));
	}

	public void insertCol(int index, boolean above, T value) {
		int at = above ? index : index + 1;
		for (List<T> row : rows)
			row.add(at, value);
		numColumns++;
	}

	public void duplicateRow(int index, boolean above) {
		rows.add(above ? index : index + 1, new ArrayList<>(rows.get(index)));
	}

	public void duplicateCol(int index, boolean above) {
		for (List<T> row : rows)
			row.add(above ? index : index + 1, row.get(index));
		numColumns++;
	}

	public void deleteRow(int index) {
		rows.remove(index);
	}

	public void deleteCol(int index) {
		for (List<T> row : rows)
			row.remove(index);
		numColumns--;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Array2D && ((Array2D<?>) o).type == type && ((Array2D<?>) o).numColumns == numColumns
				&& ((Array2D<?>) o).rows.equals(rows);
	}

	@Override
	public int hashCode() {
		return rows.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("[");
		for (List<T> row : rows)
			b.append(b.length() > 1 ? "," : "").append(Arrays.toString(row.toArray()));
		return b.append(']').toString();
	}
}
