package com.talmetra.ceui.inspectors.rowui;

import com.talmetra.cemodel.attributes.Array2D;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * The table rows of an {@link Array2D}: one element per array row, an array of its values; a single-row array
 * is shown as a column, one one-value element per value.
 */
public class Array2DContentProvider implements IStructuredContentProvider {

	private final ArrayTableViewer viewer;

	public Array2DContentProvider(ArrayTableViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public Object[] getElements(Object input) {
		if (!(input instanceof Array2D) || viewer.getTable().isDisposed()) {
			return new Object[0];
		}
		Array2D<?> array = (Array2D<?>) input;
		if (ArrayRowUI.isRowColFlipped(array)) {
			Object[] elements = new Object[array.getNumColumns()];
			for (int c = 0; c < elements.length; c++) {
				elements[c] = new Object[] { array.get(0, c) };
			}
			return elements;
		}
		Object[] elements = new Object[array.getNumRows()];
		for (int r = 0; r < elements.length; r++) {
			Object[] values = new Object[array.getNumColumns()];
			for (int c = 0; c < values.length; c++) {
				values[c] = array.get(r, c);
			}
			elements[r] = values;
		}
		return elements;
	}
}
