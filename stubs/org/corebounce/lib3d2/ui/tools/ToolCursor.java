// Stand-in for the host's 3D tool framework (the cursor a tool shows), written from the plug-in's calls.
package org.corebounce.lib3d2.ui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;

public enum ToolCursor {
	DEFAULT(SWT.CURSOR_ARROW), SELECTION_REPLACE(SWT.CURSOR_ARROW), SELECTION_ADD(SWT.CURSOR_ARROW), SELECTION_SUBTRACT(SWT.CURSOR_ARROW),
	SELECTION_INVERT(SWT.CURSOR_ARROW), SELECTION_INSPECT(SWT.CURSOR_HELP), HANDLE(SWT.CURSOR_HAND), TRANSFORM_REPO(SWT.CURSOR_CROSS),
	SNAP(SWT.CURSOR_CROSS), NAVIGATE(SWT.CURSOR_SIZEALL);

	private final int swtCursor;

	ToolCursor(int swtCursor) {
		this.swtCursor = swtCursor;
	}

	/** The SWT cursor (a system cursor); null without a display. */
	public Cursor getCursor(boolean snapping) {
		Display display = Display.getCurrent();
		if (display == null) return null;
		return display.getSystemCursor(snapping ? SWT.CURSOR_CROSS : swtCursor);
	}

	/** The cursor showing a selection mode. */
	public static ToolCursor forSelectionMode(org.corebounce.ui.hid.ITarget.SelectionMode mode) {
		switch (mode) {
		case ADD: return SELECTION_ADD;
		case SUBTRACT: return SELECTION_SUBTRACT;
		case INVERT: return SELECTION_INVERT;
		default: return SELECTION_REPLACE;
		}
	}
}
