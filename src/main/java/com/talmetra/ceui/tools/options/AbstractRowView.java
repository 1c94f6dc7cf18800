/*
 * Builds the SWT widgets for one tool option row: an optional label, then a values composite whose
 * contents each subclass supplies through createValuesView. createView must run before the other
 * methods touch the widgets; until then the widget fields are null, and the guarded methods check
 * for this. Toggle and extra buttons link the widgets to the row in both directions. A toggle
 * click writes its state to the row and posts a synthetic key event. refresh pulls row state back
 * into the toggle and the extra button. Controls are registered with the shared HIDTargetManager
 * and tagged with a tool dispatcher, and dispose reverses this.
 */
package com.talmetra.ceui.tools.options;

import java.util.ArrayList;

import org.corebounce.ui.ButtonFactory;
import org.corebounce.ui.ButtonFactory.ButtonType;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.IToolOptionRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractRowView {
	/**
	 * The row every read and write goes through; it is set once in the constructor.
	 */
	private IToolOptionRow row;
	protected Label label;
	protected Button toggle;

	/**
	 * Created by createValuesComposite and null before createView, which the width and tab-list
	 * methods check for.
	 */
	private Composite valuesComposite;

	private Button extraButton;
	/**
	 * Kept so dispose can detach the same listener before disposing the button.
	 */
	private SelectionListener extraButtonListener;

	public AbstractRowView(IToolOptionRow toolOptionRow) {
		this.row = toolOptionRow;
	}

	/**
	 * A label is created only when the row's label is non-null. The values composite is built
	 * first so that createValuesView receives a ready parent. Subclasses that override this method
	 * skip both steps, so their label and valuesComposite stay null.
	 */
	public void createView(Composite parent) {
		if (hasLabel()) {
			label = new Label(parent, SWT.NULL);
			label.setText(row.getLabel());
			label.setToolTipText(row.getTooltip());
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		}
		createValuesComposite(parent);

		createValuesView(valuesComposite);
	}

	public IToolOptionRow getRow() {
		return row;
	}

	protected abstract void createValuesView(Composite parent);

	protected Button createToggleButton(Composite parent, ButtonType buttonType) {
		// The default listener only copies the button's selection into the row.
		return createToggleButton(parent, buttonType, new DefaultSelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				applyToggleValue();
			}
		});
	}

	protected Button createToggleButton(Composite parent, ButtonType buttonType, SelectionListener valueChangeListener) {
		// Only the most recently created toggle is kept, so refresh, dispose and registerControls
		// act on that one.
		toggle = ButtonFactory.createButton(parent, buttonType);
		toggle.addSelectionListener(valueChangeListener);
		toggle.setToolTipText(row.getTooltip());
		return toggle;
	}

	protected void applyToggleValue() {
		// Comparing first means repeated events with an unchanged state neither write to the row
		// nor post the tool update.
		if (getRow().getToggleValue() != toggle.getSelection()) {
			getRow().setToggleValue(toggle.getSelection());
			updateToolState(toggle);
			toggle.redraw();
		}
	}

	public void refresh() {
		if (toggle != null && !toggle.isDisposed()) {
			if (getRow().getToggleValue() != toggle.getSelection()) {
				toggle.setSelection(getRow().getToggleValue());
				// Fires the toggle's own selection listeners. With the default listener this does
				// nothing more, because the row and button now agree, but custom listeners still
				// see the change.
				toggle.notifyListeners(SWT.Selection, null);
			}
		}
		if (extraButton != null && !extraButton.isDisposed()) {
			if (getRow().isExtraActionEnabled() != extraButton.isEnabled()) {
				// Redraw is suspended while the enabled state changes and resumed afterwards.
				extraButton.setRedraw(false);
				extraButton.setEnabled(getRow().isExtraActionEnabled());
				extraButton.setRedraw(true);
			}
		}
	}

	protected void registerWithMouseDriver(Control control, ITargetToolDispatcher dispatcher) {
		// Stores the dispatcher under a fixed key so it can later be read back from the control
		// itself.
		HIDTargetManager.getDefault().registerControl(control, true);
		control.setData(ITargetToolDispatcher.TOOL_DISPATCHER_KEY, dispatcher);
	}

	protected void unregisterWithMouseDriver(Control control) {
		HIDTargetManager.getDefault().unregisterControl(control);
		control.setData(ITargetToolDispatcher.TOOL_DISPATCHER_KEY, null);
	}

	public void dispose() {
		// Each widget is checked for null and for prior disposal, since a subclass may never
		// create it or a parent may already have disposed it.
		if (label != null && !label.isDisposed())
			label.dispose();

		if (toggle != null && !toggle.isDisposed()) {
			// The toggle is unregistered before disposal, reversing registerControls.
			unregisterWithMouseDriver(toggle);
			toggle.dispose();
		}

		if (valuesComposite != null && !valuesComposite.isDisposed()) {
			valuesComposite.dispose();
		}

		if (extraButton != null && !extraButton.isDisposed()) {
			extraButton.removeSelectionListener(extraButtonListener);
			extraButton.dispose();
		}
	}

	public void registerControls(ITargetToolDispatcher dispatcher) {
		// Only the toggle is registered here; subclasses register their own input controls.
		if (toggle != null) {
			registerWithMouseDriver(toggle, dispatcher);
		}
	}

	protected void updateToolState(Control control) {
		// Sends a KeyDown event with a fixed key code to the control's listeners; applyToggleValue
		// uses it after a toggle change.
		Event event = new Event();
		event.keyCode = 16842751;
		control.notifyListeners(SWT.KeyDown, event);
	}

	protected Label getLabel() {
		return label;
	}

	protected Composite createValuesComposite(Composite parent) {
		valuesComposite = new Composite(parent, SWT.NULL);
		// One cell after a label, two without, so the row occupies two cells of the parent grid
		// either way.
		int labelSpan = (hasLabel()) ? 1 : 2;
		valuesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, labelSpan, 1));
		GridLayout layout = new GridLayout(getNumColumnsOfValuesView(), false);
		// Zero margins keep the values aligned with the label row.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		valuesComposite.setLayout(layout);
		return valuesComposite;
	}

	public void setValuesColumnMinimumWidth(int width) {
		// Applies only when the layout data is a GridData, as createValuesComposite sets it.
		if (valuesComposite != null && valuesComposite.getLayoutData() instanceof GridData) {
			((GridData) valuesComposite.getLayoutData()).minimumWidth = width;
		}
	}

	public int calculateValuesColumnMinimumWidth() {
		if (valuesComposite != null) {
			// Preferred width of the values composite; 0 before createView.
			return valuesComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		}
		return 0;
	}

	public boolean setFocus() {
		return false;
	}

	public void addToTabList(ArrayList<Control> tabList) {
		if (valuesComposite != null)
			tabList.add(valuesComposite);
	}

	protected Button getToggle() {
		return toggle;
	}

	/**
	 * Returns the number of columns of the grid layout used by the values
	 * composite
	 * 
	 * @return The number of columns
	 */
	protected int getNumColumnsOfValuesView() {
		return 1;
	}

	/**
	 * Only null means no label; an empty string still produces a Label widget.
	 */
	protected boolean hasLabel() {
		if (this.row.getLabel() != null) {
			return true;
		}
		return false;
	}

	protected Composite createVerticalCenteredTextWrapper(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		FillLayout layout = new FillLayout();
		layout.marginHeight = 2;
		composite.setLayout(layout);
		return composite;
	}

	protected void createExtraButton(Composite buttonParent, Object extraAction, String extraActionLabel,
			String extraActionComment) {
		// A button is made only for a SelectionListener action; any other object leaves
		// extraButton null. A null label gives a factory ADD button, and otherwise a right-aligned
		// push button showing the text.
		if (extraAction instanceof SelectionListener) {
			if (extraActionLabel == null) {
				extraButton = ButtonFactory.createButton(buttonParent, ButtonType.ADD);
			} else {
				extraButton = new Button(buttonParent, SWT.PUSH);
				extraButton.setText(extraActionLabel);
				extraButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
			}
			extraButton.setToolTipText(extraActionComment);
			extraButtonListener = ((SelectionListener) extraAction);
			extraButton.addSelectionListener(extraButtonListener);
		}
	}

	protected Composite createWrapperComposite(Composite parent, boolean buttonNeeded) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A second column is added only when an extra button will follow the main control.
		GridLayout layout = new GridLayout((buttonNeeded) ? 2 : 1, false);
		layout.marginHeight = 2;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 5;
		composite.setLayout(layout);
		return composite;
	}
}
