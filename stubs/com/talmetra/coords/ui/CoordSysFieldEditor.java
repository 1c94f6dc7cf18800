// Stand-in for the host's coordinate-system UI, written from the plug-in's calls.
package com.talmetra.coords.ui;

import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;

/** Edits a coordinate-system preference as its authority code text (e.g. "EPSG:2056"). */
public class CoordSysFieldEditor extends StringFieldEditor {
	public CoordSysFieldEditor(String name, String label, Composite parent) {
		super(name, label, parent);
	}
}
