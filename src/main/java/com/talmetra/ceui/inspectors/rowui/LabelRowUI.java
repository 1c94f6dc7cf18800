/*
 * A row UI that builds no widget of its own: createControl returns null, the text is always empty
 * and setting text has no effect.
 */
package com.talmetra.ceui.inspectors.rowui;

import com.esri.prt.clients.ce.IAttributesRow;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class LabelRowUI<RT extends IAttributesRow<?>> extends AbstractRowUI<Label, RT> {

	public LabelRowUI(IRowUIContainer<RT> container, RT row) {
		super(container, row);
	}

	@Override
	public String getText() {
		return "";
	}

	@Override
	protected void setText(String newText) {
	}

	@Override
	protected Control createControl() {
		return null;
	}

	
}
