/*
 * Shows the row's values in a read-only combo, followed by an extra action button when the row
 * supplies one. User selections write the combo text back to the row as a string. refresh reloads
 * the items and the displayed text from the row, and it also runs whenever the combo loses focus,
 * so an unapplied display is reverted to the row's value.
 */
package com.talmetra.ceui.tools.options;

import java.util.Collection;

import org.corebounce.ui.CBCombo;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.IToolOptionRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

public class ComboView extends AbstractRowView {
	private CBCombo cbcombo;

	private SelectionListener selectionListener;
	private FocusListener focusListener;

	public ComboView(IToolOptionRow toolOptionRow) {
		super(toolOptionRow);
	}

	@Override
	protected void createValuesView(Composite parent) {
		// The wrapper gets a second column only for a non-null extra action; createExtraButton
		// then creates a button only if that action is a SelectionListener.
		Composite composite = createWrapperComposite(parent, getRow().getExtraAction() != null);
		createCombo(composite);
		createExtraButton(composite, getRow().getExtraAction(), getRow().getExtraActionLabel(), getRow()
				.getExtraActionComment());
	}

	protected void createCombo(Composite parent) {
		Composite comboComposite = createVerticalCenteredTextWrapper(parent);
		cbcombo = new CBCombo(comboComposite, SWT.READ_ONLY);
		cbcombo.setToolTipText(getRow().getTextTooltip());
		addListerners();
	}

	@Override
	public void refresh() {
		Collection values = getRow().getValues();
		// A null collection leaves the existing items in place.
		if (values != null) {
			cbcombo.setItems((String[]) values.toArray(new String[0]));
		}

		Object value = getRow().getValue();
		// A null value clears the selection and shows the default value's text when there is one.
		// Otherwise the value's toString is shown.
		if (value == null) {
			cbcombo.deselectAll();
			if (getRow().getDefaultValue() != null)
				cbcombo.setText(getRow().getDefaultValue().toString());
		} else {
			cbcombo.setText(value.toString());
		}
		cbcombo.setEnabled(getRow().isEnabled());
		if (label != null && !label.isDisposed())
			label.setEnabled(getRow().isEnabled());

		// The base refresh then synchronises the toggle and extra button.
		super.refresh();
	}

	@Override
	public void dispose() {
		super.dispose();

		// Guards against the combo having already been disposed together with its ancestors.
		if (!cbcombo.isDisposed()) {
			cbcombo.removeSelectionListener(selectionListener);
			cbcombo.removeFocusListener(focusListener);
			unregisterWithMouseDriver(cbcombo);
			cbcombo.dispose();
		}
	}

	@Override
	public boolean setFocus() {
		return cbcombo.setFocus();
	}

	private void addListerners() {
		selectionListener = new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Selection events with a zero stateMask are ignored, while default selection
				// always writes the text.
				if (e.stateMask != 0) {
					getRow().setStringValue(cbcombo.getText());
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				getRow().setStringValue(cbcombo.getText());
			}
		};

		focusListener = new FocusListener() {
			public void focusGained(FocusEvent event) {
			}

			public void focusLost(FocusEvent event) {
				// Reverts the combo to the row's current value when focus leaves without a write.
				refresh();
			}
		};

		cbcombo.addSelectionListener(selectionListener);
		cbcombo.addFocusListener(focusListener);
	}

	@Override
	public void registerControls(ITargetToolDispatcher dispatcher) {
		// Only the combo is registered; the base toggle is never created here.
		registerWithMouseDriver(cbcombo, dispatcher);
	}
}
