/*
 * Row UI that edits an attribute in an SWT Text field; mutable rows get a highlighted background
 * and commit their value when a selection event fires.
 */
package com.talmetra.ceui.inspectors.rowui;

import com.esri.prt.clients.ce.IAttributesRow;

import org.corebounce.rcp.ColorRegistry;
import org.corebounce.ui.SWTUtilities;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Text;

public class TextRowUI<RT extends IAttributesRow<?>> extends AbstractRowUI<Text, RT> {

	
	public TextRowUI(IRowUIContainer<RT> container, RT row) {
		super(container, row);
	}

	@Override
	public String getText() {
		return getTextControl().getText();
	}

	@Override
	public void setText(String newText) {
		// Skipping an unchanged value avoids calling Text.setText, which fires a Modify event; a
		// null newText throws here.
		if (!newText.equals(getText())) {
			getTextControl().setText(newText);
		}
	}
	
	@Override
	protected Text createControl() {
		Text text = new Text(getContainer().getParentComposite(), getComboSWTStyle());
		if (getRow().isMutable()) {
			text.setBackground(ColorRegistry.getForeground1Color());
		}
		return text;
	}
	

	@Override
	protected void addListeners() {
		super.addListeners();
		SWTUtilities.addListenersForTextSelection(getTextControl());
	}
	
	@Override
	protected void addMutableListeners() {
		super.addMutableListeners();
		getTextControl().addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The event's detail field is passed on as the code for applyAttributeValue.
				applyAttributeValue(event.detail);
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Default selection, such as Enter in a single-line field, takes the same path.
				widgetSelected(event);
			}
		});
	}
	

	
}
