/*
 * Sets up cell editing when the table is built: a focus-cell manager tracks and draws the focused
 * cell, and an activation strategy decides which events open a cell editor.
 */
package com.talmetra.ceui.inspectors.rowui;

import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Table of an array row's values: a cell is edited on a click, Enter or F2, Tab moves to the next cell.
 */
public class ArrayTableViewer extends TableViewer {

	public ArrayTableViewer(Composite parent, int style) {
		super(parent, style);
		TableViewerFocusCellManager focus = new TableViewerFocusCellManager(this, new FocusCellOwnerDrawHighlighter(this));
		ColumnViewerEditorActivationStrategy activation = new ColumnViewerEditorActivationStrategy(this) {
			@Override
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				// Opens an editor on traversal between cells, a mouse click on a selected cell, a
				// programmatic request, or a key press of Enter or F2. Other keys, such as
				// letters, do not start editing.
				return event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
						|| event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION
						|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC
						|| (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
								&& (event.keyCode == SWT.CR || event.keyCode == SWT.F2));
			}
		};
		// Tab moves across columns, wraps to the neighbouring row at a row end and can move
		// vertically. KEYBOARD_ACTIVATION lets the key presses accepted above open editors.
		TableViewerEditor.create(this, focus, activation, ColumnViewerEditor.TABBING_HORIZONTAL
				| ColumnViewerEditor.TABBING_MOVE_TO_ROW_NEIGHBOR | ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);
	}

	/**
	 * Removes the table column at the index (with its viewer column).
	 */
	public void removeColumn(int index) {
		// Disposing the table column removes it from the table; an index out of range makes
		// getColumn throw.
		getTable().getColumn(index).dispose();
	}
}
