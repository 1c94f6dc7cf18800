package com.talmetra.ceui.views;

import java.util.List;

import org.corebounce.collections.Tuple2;
import org.corebounce.ui.CBCombo;
import org.corebounce.ui.SearchTextField;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * This control is the composite for the navigators seach/filter field
 */
public class NavigatorSearchField extends Composite implements SelectionListener {
	/**
	 * the search text
	 */
	private SearchTextField text;
	
	/**
	 * the search type combo
	 */
	private CBCombo combo;
	
	/**
	 * the registered types
	 */
	private List<Tuple2<String, Object>> types;

	/**
	 * @param parent my parent
	 */
	public NavigatorSearchField(Composite parent) {
		super(parent, SWT.NONE);
		// The parent is passed on, but children are created on this composite.
		createContents(parent);
	}
	

	/**
	 * creates the search text and the type combo
	 * 
	 * @param parent my parent
	 */
	protected void createContents(Composite parent) {
		GridLayout gl = new GridLayout(2, false);
		// No vertical margin, only horizontal.
		gl.marginHeight = 0;
		setLayout(gl);

		// The text grabs spare width; the combo keeps its preferred size.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		text = new SearchTextField(this, gd);
		text.addSelectionListener(this);
		
		combo = new CBCombo(this, SWT.READ_ONLY);
		GridData gd2 = new GridData(SWT.FILL, SWT.FILL, false, false);
		combo.setLayoutData(gd2);
	}
	
	/**
	 * @param l the listener
	 */
	public void addSelectionListener(SelectionListener l) {
		// Added to both text and combo, so a change in either notifies the listener.
		text.addSelectionListener(l);
		combo.addSelectionListener(l);
	}
	
	/**
	 * @param message the message to show in the search field
	 */
	public void setMessage(String message) {
		text.setMessage(message);
	}
	
	/**
	 * @return the text field's text
	 */
	public String getText() {
		return text.getText();
	}

	/**
	 * @param t the text to set
	 */
	public void setText(String t) {
		text.setText(t);
	}
	
	/**
	 * sets the type of the combobox
	 * 
	 * @param types the types to use
	 * @param selectedIndex the index to select initially
	 */
	public void setTypes(List<Tuple2<String,Object>> types, int selectedIndex) {
		this.types = types;
		// The left of each tuple is the combo label; the right is the value that getType returns
		// for that index.
		String [] labels = new String[types.size()];
		for (int i=0;i<types.size(); i++)
			labels[i] = types.get(i).left;
		combo.setItems(labels);
		combo.select(selectedIndex);
		// The parent is laid out again, since the labels may change the combo's width.
		combo.getParent().pack();
	}
	
	/**
	 * @return the selected type
	 */
	public Object getType() {
		// Requires setTypes first; with no selection the index is -1 and List.get throws.
		return types.get(combo.getSelectionIndex()).right;
	}
	
	public int getTypeSelection() {
		return combo.getSelectionIndex();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		/* ignored */
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// reset the type selection
		if (e.detail == 1)
			combo.select(0);
	}

	public void addFocusListener (FocusListener listener) {
		text.addFocusListenerToSearchField(listener);
	}
	

}
