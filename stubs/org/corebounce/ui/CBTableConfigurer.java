// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/** Helpers of tables in collapsible panels. */
public final class CBTableConfigurer {
	private CBTableConfigurer() {}

	/** After a control changed its size: lays out its parents again and updates the scrolled area around them. */
	public static void findAndAdjustPShelf(Control control) {
		if (control == null || control.isDisposed())
			return;
		for (Composite c = control instanceof Composite ? (Composite) control : control.getParent(); c != null; c = c.getParent()) {
			c.layout(true, true);
			if (c instanceof ScrolledComposite) {
				Control content = ((ScrolledComposite) c).getContent();
				if (content != null)
					((ScrolledComposite) c).setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				return;
			}
		}
	}

	public static void setLinesVisible(org.eclipse.jface.viewers.ColumnViewer viewer, boolean visible) {
		if (viewer.getControl() instanceof org.eclipse.swt.widgets.Tree)
			((org.eclipse.swt.widgets.Tree) viewer.getControl()).setLinesVisible(visible);
		else if (viewer.getControl() instanceof org.eclipse.swt.widgets.Table)
			((org.eclipse.swt.widgets.Table) viewer.getControl()).setLinesVisible(visible);
	}

	/** Makes one table column per given column (title, width) whose cells show the column's value of the row. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void configure(org.eclipse.jface.viewers.TableViewer viewer, CBTableColumn[] columns) {
		for (int i = 0; i < columns.length; i++) {
			final CBTableColumn column = columns[i];
			final int index = i;
			org.eclipse.jface.viewers.TableViewerColumn c = new org.eclipse.jface.viewers.TableViewerColumn(viewer, SWT.LEFT);
			c.getColumn().setText(column.getTitle());
			c.getColumn().setWidth(column.getWidth());
			c.setLabelProvider(new org.eclipse.jface.viewers.ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					Object value = column.getValue(element, index);
					return value == null ? "" : value.toString();
				}
			});
		}
	}
}
