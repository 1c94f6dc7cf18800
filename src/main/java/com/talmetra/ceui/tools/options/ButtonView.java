/*
 * Shows the row as one push button spanning two grid cells, instead of the label and values
 * composite; a click sets the row's value to the empty string. refresh copies the row's enabled
 * state and label onto the button. Registration, tab order and disposal use the button in place of
 * the base class widgets.
 */
package com.talmetra.ceui.tools.options;

import java.util.ArrayList;

import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.IToolOptionRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ButtonView extends AbstractRowView {
	private Button button;

	public ButtonView(IToolOptionRow toolOptionRow) {
		super(toolOptionRow);
	}

	@Override
	public void createView(Composite parent) {
		// Skips the base createView, so the label, toggle and values composite stay null and the
		// base dispose finds nothing of its own to dispose.
		button = new Button(parent, SWT.PUSH);
		button.addSelectionListener(new DefaultSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				getRow().setValue("");
			}
		});
		button.setText(getRow().getLabel());
		Point size = button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		GridData gd = new GridData(SWT.FILL, SWT.BOTTOM, true, true, 2, 1);
		// The minimum height is the button's preferred height, so the bottom-aligned, vertically
		// grabbing cell cannot shrink it below its text.
		gd.minimumHeight = size.y;
		button.setLayoutData(gd);
	}

	@Override
	protected void createValuesView(Composite parent) {
	}

	@Override
	public void dispose() {
		if (!button.isDisposed()) {
			unregisterWithMouseDriver(button);
			button.dispose();
		}
		// After the button, the base class handles its own fields, which are null here.
		super.dispose();
	}

	@Override
	public void addToTabList(ArrayList<Control> tabList) {
		// The button itself joins the tab list, since no values composite exists.
		tabList.add(button);
	}

	@Override
	public void registerControls(ITargetToolDispatcher dispatcher) {
		registerWithMouseDriver(button, dispatcher);
	}

	@Override
	public void refresh() {
		button.setEnabled(getRow().isEnabled());
		button.setText(getRow().getLabel());
	}
}
