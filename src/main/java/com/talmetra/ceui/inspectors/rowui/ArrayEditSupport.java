package com.talmetra.ceui.inspectors.rowui;

import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IAttributesRow;
import com.talmetra.cemodel.attributes.Array2D;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;

/**
 * Edits one cell of an array row's table: a text field, or a combo of the row's enumeration values. The text is
 * converted to the array's value type; text that is no such value is rejected and the cell keeps its value.
 *
 * @param <RT> the row type
 */
public class ArrayEditSupport<RT extends IAttributesRow<?>> extends EditingSupport {

	private final ArrayTableViewer viewer;
	private final ArrayRowUI<RT> ui;
	private CellEditor editor;
	private String[] enumLabels;

	public ArrayEditSupport(ArrayTableViewer viewer, ArrayRowUI<RT> ui) {
		super(viewer);
		this.viewer = viewer;
		this.ui = ui;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		if (editor == null) {
			Annotation.EnumRange range = ui.getRow().getEnumRange();
			if (range != null && range.values.length > 0) {
				enumLabels = new String[range.values.length];
				for (int i = 0; i < enumLabels.length; i++) {
					enumLabels[i] = ui.getRow().formatValue(range.values[i]);
				}
				editor = new ComboBoxCellEditor(viewer.getTable(), enumLabels,
						range.restricted == Annotation.EnumRange.Restricted.YES ? SWT.READ_ONLY : SWT.NONE);
			} else {
				editor = new TextCellEditor(viewer.getTable());
			}
		}
		return editor;
	}

	@Override
	protected boolean canEdit(Object element) {
		return ui.getRow().isMutable();
	}

	@Override
	protected Object getValue(Object element) {
		return "";
	}

	@Override
	protected void setValue(Object element, Object value) {
	}

	@Override
	protected void initializeCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
		Object value = ui.getValue(cell);
		String text = value == null ? "" : ui.getRow().formatValue(value);
		if (cellEditor instanceof ComboBoxCellEditor) {
			int index = java.util.Arrays.asList(enumLabels).indexOf(text);
			cellEditor.setValue(index);
			if (index < 0) {
				((org.eclipse.swt.custom.CCombo) cellEditor.getControl()).setText(text);
			}
		} else {
			cellEditor.setValue(text);
		}
	}

	@Override
	protected void saveCellEditorValue(CellEditor cellEditor, ViewerCell cell) {
		String text;
		if (cellEditor instanceof ComboBoxCellEditor) {
			int index = (Integer) cellEditor.getValue();
			text = index >= 0 ? enumLabels[index] : ((org.eclipse.swt.custom.CCombo) cellEditor.getControl()).getText();
		} else {
			text = (String) cellEditor.getValue();
		}
		Object current = ui.getCurrentValue();
		if (!(current instanceof Array2D)) {
			return;
		}
		Object value = convert(text, ((Array2D<?>) current).getType());
		if (value != null) {
			ui.setValue(cell, value);
		}
	}

	/**
	 * The value of the text for the array's value type, or null when the text is no such value.
	 */
	static Object convert(String text, Class<?> type) {
		String t = text.trim();
		try {
			if (type == Double.class) {
				return Double.valueOf(t);
			}
			if (type == Float.class) {
				return Float.valueOf(t);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		if (type == Boolean.class) {
			return t.equalsIgnoreCase("true") ? Boolean.TRUE : t.equalsIgnoreCase("false") ? Boolean.FALSE : null;
		}
		return type.isInstance(text) ? text : null;
	}
}
