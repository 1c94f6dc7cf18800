/*
 * Adds a toggle button beside the inherited text field, with the row type choosing the button
 * kind, the column order and the toggle's listener. Lock and picker rows put the text first; every
 * other type puts a plain toggle first. Two columns hold the pair.
 */
package com.talmetra.ceui.tools.options;

import org.corebounce.ui.ButtonFactory.ButtonType;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.IToolOptionRow.Type;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ToggleAndValueView extends ValueView {
	public ToggleAndValueView(IToolOptionRow row) {
		super(row);
	}

	@Override
	protected void createValuesView(Composite parent) {
		// The lock's own listener replaces the default one: selecting it calls applyValue(true),
		// and deselecting calls setValueBeforeFocusLost(null) and then copies the toggle state
		// into the row.
		if (getRow().getType() == Type.LENGTH_CONSTRAINT) {
			createText(parent);
			createToggleButton(parent, ButtonType.BOOLEAN_LOCK, new DefaultSelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (((Button) e.widget).getSelection()) {
						applyValue(true);
					} else {
						setValueBeforeFocusLost(null);
						applyToggleValue();
					}
				}
			});
		} else if (getRow().getType() == Type.PICKER) {
			// A picker button whose listener only copies the toggle state into the row.
			createText(parent);
			createToggleButton(parent, ButtonType.BOOLEAN_PICKER, new DefaultSelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					applyToggleValue();
				}
			});
		} else {
			// The default listener is used, and the toggle precedes the text field.
			createToggleButton(parent, ButtonType.BOOLEAN_TOGGLE);
			createText(parent);
		}
	}

	/**
	 * Returns the number of columns of the grid layout used by the values
	 * composite
	 * 
	 * @return The number of columns
	 */
	@Override
	protected int getNumColumnsOfValuesView() {
		// One column for the toggle and one for the text field.
		return 2;
	}
}
