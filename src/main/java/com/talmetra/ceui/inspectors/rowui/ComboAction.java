package com.talmetra.ceui.inspectors.rowui;

import com.esri.prt.clients.ce.IAttributesRow;

/**
 * A combo entry with a fixed label.
 *
 * @param <RT> the row type
 */
public abstract class ComboAction<RT extends IAttributesRow<?>> implements IComboAction<RT> {

	private final String label;

	public ComboAction(String label) {
		this.label = label;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
