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
}
