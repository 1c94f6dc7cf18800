package com.talmetra.ceui.inspectors.rowui;

import com.esri.prt.clients.ce.IAttributesRow;

/**
 * An entry of a row's combo list: its label, and what choosing it does.
 *
 * @param <RT> the row type
 */
public interface IComboAction<RT extends IAttributesRow<?>> {

	String getLabel();

	/**
	 * Runs when the entry is chosen in the combo of the row UI; code is handed on to the container's setValue.
	 */
	void execute(ComboRowUI<RT> ui, int code);
}
