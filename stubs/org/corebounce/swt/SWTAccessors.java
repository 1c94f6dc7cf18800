// Stand-in for the host framework's SWT accessors, written from the plug-in's calls.
package org.corebounce.swt;

import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Widget;

public final class SWTAccessors {
	private SWTAccessors() {}

	public static boolean isCombo(Widget widget) {
		return widget instanceof Combo || widget instanceof CCombo;
	}

	/** True while the drop-down list of a combo is open. */
	public static boolean getListVisible(org.eclipse.swt.widgets.Control control) {
		return control instanceof org.eclipse.swt.widgets.Combo && ((org.eclipse.swt.widgets.Combo) control).getListVisible();
	}
}
