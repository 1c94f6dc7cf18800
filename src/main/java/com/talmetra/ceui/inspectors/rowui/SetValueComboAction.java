/*
 * Combo entry that, when run, writes a fixed value to its row through the container and passes the
 * caller's code on; the one-argument constructor uses the label itself as the value.
 */
package com.talmetra.ceui.inspectors.rowui;

import com.esri.prt.clients.ce.IAttributesRow;

public class SetValueComboAction<RT extends IAttributesRow<?>> extends ComboAction<RT> {

	private Object value;

	public SetValueComboAction(String label) {
		this(label, label);
	}
	
	public SetValueComboAction(String label, Object value) {
		super(label);
		this.value = value;
	}
	
	@Override
	public void execute(ComboRowUI<RT> ui, int code) {
		Object newValue = getNewValue();
		ui.getContainer().setValue(ui.getRow(), newValue, code);
	}

	protected Object getNewValue() {
		return value;
	}

}
