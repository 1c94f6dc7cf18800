/*
 * Draws a horizontal separator spanning two grid cells in place of a label and values; only the
 * separator is created and disposed.
 */
package com.talmetra.ceui.tools.options;

import org.corebounce.ui.hid.IToolOptionRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SeparatorView extends AbstractRowView {
	private Label separator;

	public SeparatorView(IToolOptionRow row) {
		super(row);
	}

	@Override
	public void createView(Composite parent) {
		// The base createView is bypassed, so no label, values composite or toggle exists for this
		// row.
		separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.SHADOW_NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		separator.setLayoutData(gridData);
	}

	@Override
	protected void createValuesView(Composite parent) {
	}

	@Override
	public void dispose() {
		separator.dispose();
	}
}
