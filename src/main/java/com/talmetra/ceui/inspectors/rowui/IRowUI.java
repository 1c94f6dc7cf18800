package com.talmetra.ceui.inspectors.rowui;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * The widgets of one attribute row in a row container: a label and (mostly) a value control.
 */
public interface IRowUI {

	Control getLabel();

	/**
	 * The value control, or the label for rows without one.
	 */
	Control getControl();

	String getText();

	void setLabelText(String text);

	void setLabelFontAndColor(Font font, Color color);

	/**
	 * Shows the row's current value again.
	 */
	void updateText();

	Menu getMenu();

	void setMenu(Menu menu);

	/**
	 * Moves this row's widgets in front of the other row's.
	 */
	void moveAbove(IRowUI other);

	boolean isDisposed();

	void dispose();
}
