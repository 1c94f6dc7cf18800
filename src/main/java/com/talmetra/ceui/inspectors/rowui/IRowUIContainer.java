/*
 * Declares what a row UI asks of its host: the parent composite for its widgets, the value
 * provider, combo entries and a slider for a row, writing a value or typed text back with an int
 * code, font refresh, and switches for focus-lost updates.
 */
package com.talmetra.ceui.inspectors.rowui;

import com.esri.prt.clients.ce.IAttributesRow;
import com.talmetra.ceui.inspectors.IAttributeValueProvider;

import java.util.List;

import org.corebounce.ui.CBCombo;
import org.corebounce.ui.CBPopupSlider;
import org.eclipse.swt.widgets.Composite;

/**
 * Interface for {@link AbstractRowUI} containers.
 * 
 *
 * @param <RT> the row type
 */
public interface IRowUIContainer<RT extends IAttributesRow<?>> {
	Composite getParentComposite();
	IAttributeValueProvider<RT> getRowAdapter();
	void refreshFont(RT row, boolean wait);
	boolean isFocusLostUpdateEnabled();
	List<IComboAction<RT>> getComboViewerValues(RT row, String name);
	CBPopupSlider addSlider(RT row, CBCombo combo);
	void disableFocusLostUpdate();
	boolean isFocusLostMultiEntry();
	void applyTextValue(RT row, int code);
	void enableFocusLostUpdate();
	void setValue(RT row, Object val, int code);
}
