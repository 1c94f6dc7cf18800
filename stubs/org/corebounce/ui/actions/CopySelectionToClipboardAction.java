// Stand-in for the host's workbench actions, written from the plug-in's calls: copies a table's selected rows.
package org.corebounce.ui.actions;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public final class CopySelectionToClipboardAction {
	private CopySelectionToClipboardAction() {}

	/** Ctrl+C (Cmd+C) in the table copies its selected rows as text: cells tab-separated, one line a row. */
	public static void enableLegacyCopyOnTableViewer(TableViewer viewer) {
		final Table table = viewer.getTable();
		table.addListener(SWT.KeyDown, e -> {
			if ((e.stateMask & SWT.MOD1) == 0 || e.keyCode != 'c' || table.getSelectionCount() == 0)
				return;
			StringBuilder text = new StringBuilder();
			for (TableItem item : table.getSelection()) {
				for (int i = 0; i < Math.max(1, table.getColumnCount()); i++)
					text.append(i > 0 ? "\t" : "").append(item.getText(i));
				text.append(System.lineSeparator());
			}
			Clipboard clipboard = new Clipboard(table.getDisplay());
			try {
				clipboard.setContents(new Object[] { text.toString() }, new Transfer[] { TextTransfer.getInstance() });
			} finally {
				clipboard.dispose();
			}
		});
	}
}
