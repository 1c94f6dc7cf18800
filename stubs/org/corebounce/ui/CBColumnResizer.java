// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui;

import org.corebounce.adapters.RowAdapter;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/** When the table or tree is resized, its columns share the width in proportion to the row adapter's column widths. */
public class CBColumnResizer extends ControlAdapter {
	private final ColumnViewer viewer;
	private final RowAdapter<?> columns;

	public CBColumnResizer(ColumnViewer viewer, RowAdapter<?> columns) {
		this.viewer = viewer;
		this.columns = columns;
	}

	@Override
	public void controlResized(ControlEvent e) {
		int total = 0;
		for (int i = 0; i < columns.getColumnCount(); i++)
			total += columns.getWidth(i);
		int width = viewer.getControl() instanceof Table ? ((Table) viewer.getControl()).getClientArea().width
				: ((Tree) viewer.getControl()).getClientArea().width;
		Item[] items = viewer.getControl() instanceof Table ? ((Table) viewer.getControl()).getColumns() : ((Tree) viewer.getControl()).getColumns();
		if (total <= 0 || width <= 0)
			return;
		for (int i = 0; i < items.length && i < columns.getColumnCount(); i++) {
			int w = width * columns.getWidth(i) / total;
			if (items[i] instanceof TableColumn)
				((TableColumn) items[i]).setWidth(w);
			else
				((TreeColumn) items[i]).setWidth(w);
		}
	}
}
