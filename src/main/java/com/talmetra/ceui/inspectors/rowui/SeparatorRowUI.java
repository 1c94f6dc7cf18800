/*
 * Shows a separator row as a thin horizontal line drawn on a canvas that spans every grid column,
 * in place of the text control other row UIs build. A row counts as a separator when its name
 * starts with a fixed dash prefix and equals its UI name.
 */
package com.talmetra.ceui.inspectors.rowui;

import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IAttributesRow;
import com.talmetra.ceui.inspectors.AttributeComboContainer;

import org.corebounce.rcp.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Row UI for separators.
 * 
 *
 * @param <RT> the row type
 */
public class SeparatorRowUI<RT extends IAttributesRow<?>> extends AbstractRowUI<Label, RT> {

	/**
	 * Name prefix that marks a separator row; see isSeparator.
	 */
	public static final String SEPARATOR = "-------";
	/**
	 * Canvas height in pixels; the line sits YOFF (6) pixels below its top.
	 */
	private static final int HEIGHT = 10;
	private static final int YOFF = 6;

	public SeparatorRowUI(IRowUIContainer<RT> container, RT row) {
		super(container, row);
	}

	@Override
	protected void create() {

		// Stores the canvas in the label field and attaches the row as widget data, then runs the
		// usual text-control setup and listener registration.
		label = createSeparator();
		GridData grid = new GridData(SWT.FILL, SWT.CENTER, true, false, AttributeComboContainer.totalNbOfColumns, 1);
		label.setLayoutData(grid);
		label.setData(getRow());
		
		initTextControl();
		addListeners();
	}

	/**
	 * Create the separator
	 * 
	 * @return the newly created separator
	 */
	protected Control createSeparator() {
		return new SeparatorRow(getContainer().getParentComposite());
	}

	@Override
	public String getText() {
		return "";
	}

	@Override
	protected void setText(String newText) {
		// do nothing (should never happen).
	}

	@Override
	protected Control createControl() {
		// not used
		return null;
	}

	

	
	/**
	 * Check whether the row is separator.
	 * 
	 * @param row Row to check
	 * @return true if separator
	 */
	public static boolean isSeparator(IAttributeSourceRow row) {
		// Both checks must pass: a row named "-------A" whose UI name is also "-------A" is a
		// separator, but the same name with a different UI name is not.
		if (row.getName().equals(row.getUIName())) {
			if (row.getName().startsWith(SEPARATOR)) {
				return true;
			}
		}
		return false;
	}
	
	static class SeparatorRow extends Canvas implements PaintListener {
       
		private Color lineColor;
		
        SeparatorRow(Composite parent) {
            super(parent, SWT.NONE);
            addPaintListener(this);
            lineColor = ColorRegistry.getBorderColor();
        }

        @Override
		public void paintControl(PaintEvent event) {
            event.gc.setForeground(lineColor);
            event.gc.drawLine(0, YOFF, getClientArea().width, YOFF);
        }
        
        @Override
        public Point computeSize(int wHint, int hHint, boolean changed) {
            // Width follows the hint, or 100 when none is given; height is always HEIGHT whatever
            // hHint is.
            return new Point(wHint == SWT.DEFAULT ? 100 : wHint, HEIGHT);
        }
        
    }

}
