// Stand-in for the host's adapter framework, written from the plug-in's calls: a list of rows read from a model.
package org.corebounce.adapters;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public abstract class ListAdapter<T> extends org.corebounce.caf.AbstractAdapter<List<T>> implements org.corebounce.ui.IRowManager<T> {
	private final List<org.eclipse.jface.viewers.StructuredViewer> viewers = new ArrayList<>();

	/** A new row made from a reference row (null where the list cannot create rows). */
	protected abstract T createRow(T reference);

	protected abstract List<T> getFromModel();

	protected void setModelTo(List<T> list) {}

	/** The current rows of the model. */
	public List<T> get() {
		List<T> rows = getFromModel();
		return rows == null ? new ArrayList<>() : rows;
	}

	@Override
	public String getRowLabel() {
		return "Row";
	}

	/** Adds a row made from the reference row (null: a new one) at the index; nothing when no row is made. */
	@Override
	public void addRow(T reference, int index) {
		T row = createRow(reference);
		if (row == null)
			return;
		List<T> list = new ArrayList<>(get());
		list.add(Math.max(0, Math.min(index, list.size())), row);
		setModelTo(list);
		update();
	}

	@Override
	public T dupRow(int index) {
		T row = createRow(get().get(index));
		if (row != null) {
			List<T> list = new ArrayList<>(get());
			list.add(index + 1, row);
			setModelTo(list);
			update();
		}
		return row;
	}

	@Override
	public void removeRow(int index) {
		List<T> list = new ArrayList<>(get());
		list.remove(index);
		setModelTo(list);
		update();
	}

	@Override
	public T editRow(int index) {
		return get().get(index);
	}

	@Override
	public int indexOf(Object row) {
		return get().indexOf(row);
	}

	/** The list itself; the rows are not made from text. */
	@Override
	@SuppressWarnings("unchecked")
	protected List<T> convert(Object value) {
		if (value == null || value instanceof List)
			return (List<T>) value;
		throw new IllegalArgumentException("not a list: " + value);
	}

	/** Tells the registered updaters and shows the rows again in the viewers the list is shown in. */
	@Override
	public void update() {
		super.update();
		for (org.eclipse.jface.viewers.StructuredViewer v : viewers)
			if (v.getControl() != null && !v.getControl().isDisposed()) {
				List<T> rows = get();
				if (v.getInput() != rows)
					v.setInput(rows);
				else
					v.refresh();
			}
		for (org.eclipse.swt.widgets.Combo c : combos)
			if (!c.isDisposed())
				fill(c);
	}

	protected List<org.eclipse.jface.viewers.StructuredViewer> getViewers() {
		return viewers;
	}

	// --- tree content (a flat list unless overridden) ---

	public Object[] getElements(Object input) {
		return get().toArray();
	}

	public Object[] getChildren(Object parent) {
		return new Object[0];
	}

	public boolean hasChildren(Object element) {
		return false;
	}

	public Object getParent(Object element) {
		return null;
	}

	/**
	 * Shows the rows in the table or tree viewer with the columns of the ROW_ADAPTER flag ({@link RowAdapter});
	 * without NO_ROW_EDIT, cells of columns that are not GUI_READONLY are edited in place. NO_HEADER hides the headers.
	 */
	@SuppressWarnings("unchecked")
	public void register(final org.eclipse.jface.viewers.ColumnViewer viewer, org.corebounce.caf.Flags flags) {
		final RowAdapter<T> columns = (RowAdapter<T>) flags.get(org.corebounce.caf.Flags.Flag.ROW_ADAPTER);
		final boolean edit = !flags.contains(org.corebounce.caf.Flags.Flag.NO_ROW_EDIT);
		for (int i = 0; i < columns.getColumnCount(); i++) {
			final int column = i;
			org.eclipse.jface.viewers.ViewerColumn vc;
			if (viewer instanceof org.eclipse.jface.viewers.TreeViewer) {
				org.eclipse.jface.viewers.TreeViewerColumn c = new org.eclipse.jface.viewers.TreeViewerColumn((org.eclipse.jface.viewers.TreeViewer) viewer, org.eclipse.swt.SWT.LEFT);
				c.getColumn().setText(columns.getName(i));
				c.getColumn().setWidth(columns.getWidth(i));
				vc = c;
			} else {
				org.eclipse.jface.viewers.TableViewerColumn c = new org.eclipse.jface.viewers.TableViewerColumn((org.eclipse.jface.viewers.TableViewer) viewer, org.eclipse.swt.SWT.LEFT);
				c.getColumn().setText(columns.getName(i));
				c.getColumn().setWidth(columns.getWidth(i));
				vc = c;
			}
			final Object image = columns.getFlags(i).get(org.corebounce.caf.Flags.Flag.BUTTON);
			vc.setLabelProvider(new org.eclipse.jface.viewers.ColumnLabelProvider() {
				@Override
				public String getText(Object element) {
					return columns.getText(get(), (T) element, column);
				}

				@Override
				public org.eclipse.swt.graphics.Image getImage(Object element) {
					return image instanceof org.eclipse.swt.graphics.Image && Boolean.TRUE.equals(columns.getValue(get(), (T) element, column))
							? (org.eclipse.swt.graphics.Image) image : null;
				}

				@Override
				public org.eclipse.swt.graphics.Font getFont(Object element) {
					return columns.getFont((T) element, column);
				}
			});
			if (edit && !columns.getFlags(i).contains(org.corebounce.caf.Flags.Flag.GUI_READONLY))
				vc.setEditingSupport(new org.eclipse.jface.viewers.EditingSupport(viewer) {
					@Override
					protected org.eclipse.jface.viewers.CellEditor getCellEditor(Object element) {
						return new org.eclipse.jface.viewers.TextCellEditor((org.eclipse.swt.widgets.Composite) viewer.getControl());
					}

					@Override
					protected boolean canEdit(Object element) {
						return true;
					}

					@Override
					protected Object getValue(Object element) {
						return columns.getText(get(), (T) element, column);
					}

					@Override
					protected void setValue(Object element, Object value) {
						Object parsed = columns.parse(column, String.valueOf(value));
						if (parsed != null) {
							columns.set(get(), (T) element, column, parsed);
							update();
						}
					}
				});
		}
		boolean header = !flags.contains(org.corebounce.caf.Flags.Flag.NO_HEADER);
		if (viewer instanceof org.eclipse.jface.viewers.TreeViewer)
			((org.eclipse.jface.viewers.TreeViewer) viewer).getTree().setHeaderVisible(header);
		else
			((org.eclipse.jface.viewers.TableViewer) viewer).getTable().setHeaderVisible(header);
		viewer.setContentProvider(new org.eclipse.jface.viewers.ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return ListAdapter.this.getElements(input);
			}

			@Override
			public Object[] getChildren(Object parent) {
				return ListAdapter.this.getChildren(parent);
			}

			@Override
			public Object getParent(Object element) {
				return ListAdapter.this.getParent(element);
			}

			@Override
			public boolean hasChildren(Object element) {
				return ListAdapter.this.hasChildren(element);
			}
		});
		viewers.add(viewer);
		viewer.setInput(get());
	}

	private final List<org.eclipse.swt.widgets.Combo> combos = new ArrayList<>();

	/** Shows the rows (by toString) as the combo's items, again on each update. */
	public void register(org.eclipse.swt.widgets.Combo combo) {
		combos.add(combo);
		fill(combo);
	}

	private void fill(org.eclipse.swt.widgets.Combo combo) {
		List<String> items = new ArrayList<>();
		for (T row : get())
			items.add(String.valueOf(row));
		combo.setItems(items.toArray(new String[0]));
	}

	public void unregister(org.eclipse.jface.viewers.StructuredViewer viewer) {
		viewers.remove(viewer);
	}

	/** Shows the element again (with its children). */
	public void update(T element) {
		for (org.eclipse.jface.viewers.StructuredViewer v : viewers)
			if (v.getControl() != null && !v.getControl().isDisposed())
				v.refresh(element);
	}
}
