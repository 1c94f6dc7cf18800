package com.talmetra.ceui.inspectors.rowui;

import com.esri.prt.clients.ce.IAttributesRow;
import com.talmetra.ceui.inspectors.AttributeComboContainer;

import java.util.List;

import org.corebounce.ui.CBCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;

/**
 * Row UI with a combo: its list holds the actions the container offers for the row (values, browse, reset ...);
 * choosing one runs it, typed text is applied as the row's value. With shared content the list is asked of the
 * container again each time the value is shown, as it depends on the current value.
 *
 * @param <RT> the row type
 */
public class ComboRowUI<RT extends IAttributesRow<?>> extends AbstractRowUI<CBCombo, RT> {

	private final boolean usesSharedContent;
	private List<IComboAction<RT>> actions;

	public ComboRowUI(IRowUIContainer<RT> container, RT row, boolean usesSharedContent) {
		super(container, row);
		this.usesSharedContent = usesSharedContent;
		if (usesSharedContent) {
			updateComboItems(getText());
		}
	}

	@Override
	protected Control createControl() {
		CBCombo combo = new CBCombo(getContainer().getParentComposite(), getComboSWTStyle());
		if (getRow().isMutable()) {
			getContainer().addSlider(getRow(), combo);
		}
		return combo;
	}

	@Override
	protected int getComboSWTStyle() {
		return SWT.DROP_DOWN | (AttributeComboContainer.isReadOnlyCombo(getRow()) ? SWT.READ_ONLY : 0);
	}

	/**
	 * Fills the list with the container's actions for the row; currentValue is the shown value (null: the combo's
	 * text).
	 */
	public void updateComboItems(String currentValue) {
		CBCombo combo = getTextControl();
		String text = combo.getText();
		actions = getContainer().getComboViewerValues(getRow(), currentValue != null ? currentValue : text);
		String[] labels = new String[actions.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = actions.get(i).getLabel();
		}
		combo.setItems(labels);
		combo.setText(text);
	}

	public List<IComboAction<RT>> getActions() {
		return actions;
	}

	@Override
	public String getText() {
		return getTextControl().getText();
	}

	@Override
	public void setText(String newText) {
		if (!newText.equals(getText())) {
			getTextControl().setText(newText);
		}
	}

	@Override
	public void updateText() {
		super.updateText();
		if (usesSharedContent && !isDisposed()) {
			updateComboItems(getText());
		}
	}

	@Override
	protected void addMutableListeners() {
		super.addMutableListeners();
		getTextControl().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				applyAttributeValue(0);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				applyAttributeValue(event.detail);
			}
		});
	}

	/**
	 * Runs the chosen list entry; text that is no entry of the list is applied as the row's value.
	 */
	@Override
	protected void applyValueInternal(int code) {
		CBCombo combo = getTextControl();
		int index = combo.getSelectionIndex();
		if (actions != null && index >= 0 && index < actions.size() && actions.get(index).getLabel().equals(combo.getText())) {
			actions.get(index).execute(this, code);
			if (!isDisposed()) {
				updateText();
			}
		} else {
			super.applyValueInternal(code);
		}
	}
}
