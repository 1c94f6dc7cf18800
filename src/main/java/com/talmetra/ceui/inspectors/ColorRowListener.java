/*
 * Tints a row control's background on mouse hover, based on the row object stored as the control's
 * data. register hooks it to the control's mouse-track and dispose events and to the shared
 * HoverObjectControl. Entering an IAttributeSourceRow forwards the hover and tints by hover color
 * or row foreground. An AttributeRow gets the selection color. Exit restores the color and
 * forwards the exit only when an enter was forwarded. Dispose unhooks the hover listener.
 */
package com.talmetra.ceui.inspectors;

import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.talmetra.cemodel.AttributeRow;

import org.corebounce.rcp.ColorRegistry;
import org.corebounce.ui.HoverObjectControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class ColorRowListener extends MouseTrackAdapter implements DisposeListener  {
	private Control widget;
	private boolean updating;
	/**
	 * Pairs each forwarded mouseEnter with exactly one forwarded mouseExit.
	 */
	private boolean calledMouseEnter=false;
	
	public ColorRowListener(Control widget) {
		this.widget=widget;
	}

	public void register(){
		widget.addMouseTrackListener(this);
		widget.addDisposeListener(this);
		HoverObjectControl.instance.addHoverListener(this);
	}
	
	@Override public void mouseExit(MouseEvent event) {
		updateColor();
		if (calledMouseEnter){
			calledMouseEnter=false;
			HoverObjectControl.instance.mouseExit(event);
		}
	}
	
	@Override public void mouseEnter(MouseEvent event) {
		// A null event carries no widget, so the color is only recomputed against the current
		// hover object.
		if (event == null){
			updateColor();
		} else if (!widget.isDisposed() && !updating && event.widget == widget) {
			updating=true;
			Object data = widget.getData();
			if (data instanceof IAttributeSourceRow) {
				updateColor((IAttributeSourceRow)data, event);	
			} else if (data instanceof AttributeRow) {
				setSelectionColor();
			}
			updating=false;
		}
	}

	private void updateColor(){
		Color newColor = null;
		if (widget.isDisposed())
			return;
		if (HoverObjectControl.instance.color!=null && widget.getData().equals(HoverObjectControl.instance.currentHover)){
			// Hover color blended with the background at weight 30 for a light tint.
			newColor=ColorRegistry.blend(HoverObjectControl.instance.color, ColorRegistry.getBackgroundColor(), 30);
		} 
		// A null color restores the control's default background.
		widget.setBackground( newColor );
	}
	
	private void setSelectionColor(){
		Color newColor=ColorRegistry.blend(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_SELECTION), ColorRegistry.getBackgroundColor(), 30);
		widget.setBackground( newColor );
	}
	
	private void updateColor(IAttributeSourceRow hoverRow, MouseEvent event) {
		Color newColor = null;
		HoverObjectControl.instance.mouseEnter(hoverRow, null, event);
		calledMouseEnter=true;
		if (HoverObjectControl.instance.color!=null && hoverRow.equals(HoverObjectControl.instance.currentHover)){
			newColor=ColorRegistry.blend(HoverObjectControl.instance.color, ColorRegistry.getBackgroundColor(), 30);
		} else {
			Color newFore=hoverRow.getForeground(1);
			// A pure black foreground (0,0,0) means no tint; any other, for example red (255,0,0),
			// is blended with the background at weight 30.
			if (newFore.getRed()!=0 || newFore.getBlue()!=0 || newFore.getGreen()!=0){
				newColor=ColorRegistry.blend(newFore, ColorRegistry.getBackgroundColor(), 30);
			}
		}
		widget.setBackground( newColor );
	}
	@Override
	public void widgetDisposed(DisposeEvent e) {
		HoverObjectControl.instance.removeHoverListener(this);
	}
}
