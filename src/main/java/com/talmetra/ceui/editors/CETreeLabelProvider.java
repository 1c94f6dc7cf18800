/*
 * Draws each row of the model tree itself: label and image from workbench adapters, then, for
 * visibility-toggleable elements other than environment layers, a visibility icon at the right
 * and, for layers and layer groups, a lock icon and a color swatch. Icon positions come from the
 * shared CETreeItemLayout, so its hit testing and this drawing agree. Text is clipped to stop
 * before the first icon, and the foreground color dims elements the model adapter reports as
 * hidden or locked.
 */
package com.talmetra.ceui.editors;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.cemodel.IColor;
import com.talmetra.cemodel.ILockable;
import com.talmetra.cemodel.IStatisticsProvider;
import com.talmetra.cemodel.IVisibilityToggleable;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;
import com.talmetra.ceui.Activator;

import org.corebounce.rcp.ColorRegistry;
import org.corebounce.rcp.FontRegistry;
import org.corebounce.rcp.MultiSizeLabelProvider;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.Version;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class CETreeLabelProvider extends OwnerDrawLabelProvider implements IColorProvider, IFontProvider, ILabelProvider {

	/**
	 * Fixed row height reported by measure; icons of ICON_SIZE are centered within it.
	 */
	private static final int ITEM_HEIGHT = 28;

	private CEModelTreeAdapter adapter;
	private CETreeItemLayout layout;
	private Image layer_mode_empty = null;
	private Image layer_mode_color_off = null;
	private Image layer_mode_lock_on = null;
	private Image layer_mode_visibility_on = null;
	private Font boldFont;
	private Color lockedColor;
	private Color unlockedColor;

	private MultiSizeLabelProvider labelProvider;

	public CETreeLabelProvider(Font font, CEModelTreeAdapter adapter, CETreeItemLayout layout) {
		super();
		this.adapter = adapter;
		this.layout = layout;
		
		// Only the first FontData entry is used to derive the bold variant shown for elements with
		// a selected subcomponent.
		FontData fontData = font.getFontData()[0];
		boldFont = FontRegistry.getFont(fontData.getName(), fontData.getHeight(), SWT.BOLD);
		
		unlockedColor = ColorRegistry.getText1Color();
		lockedColor = ColorRegistry.getText3Color();
		
		labelProvider = new MultiSizeLabelProvider();

		if(layer_mode_empty == null) {
			// The icon set is picked from the theme active at construction; a later theme switch
			// does not reload these images.
			if(ColorRegistry.isDarkTheme()) {
				layer_mode_empty = ImageRegistry.getPluginImage(Activator.ID, "/icons/layer_mode_empty_dark.png");
				layer_mode_color_off = ImageRegistry.getPluginImage(Activator.ID, "/icons/layer_mode_color_off_dark.png");
				layer_mode_lock_on = ImageRegistry.getPluginImage(Activator.ID, "/icons/layer_mode_lock_on_dark.png");
				layer_mode_visibility_on = ImageRegistry.getPluginImage(Activator.ID, "/icons/layer_mode_visibility_on_dark.png");	
			} else {
				layer_mode_empty = ImageRegistry.getPluginImage(Activator.ID, "/icons/layer_mode_empty.png");
				layer_mode_color_off = ImageRegistry.getPluginImage(Activator.ID, "/icons/layer_mode_color_off.png");
				layer_mode_lock_on = ImageRegistry.getPluginImage(Activator.ID, "/icons/layer_mode_lock_on.png");
				layer_mode_visibility_on = ImageRegistry.getPluginImage(Activator.ID, "/icons/layer_mode_visibility_on.png");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isLabelProperty(Object element, String property) {
		// LayerColor changes relabel only colored elements and selection changes only layers and
		// layer groups; any other property always relabels.
		if("LayerColor".equals(property)) {
			return element instanceof IColor;
		} else if("selection".equals(property)) {
			return (element instanceof CELayer) || (element instanceof CELayerGroup);
		} else {
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Font getFont(Object element) {
		Font font = null;
		
		if(element instanceof IStatisticsProvider && ((IStatisticsProvider)element).getStatistics().isSubComponentSelected()) {
			font = boldFont; 
		}	
		return font;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Color getForeground(Object element) {
		// Elements not reported as both visible and unlocked use the dimmer text color.
		return (adapter.isVisibleAndUnlocked(element)) ? unlockedColor : lockedColor;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Color getBackground(Object element) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getText(Object element) {
		String text = null;
		// This local lookup shadows the adapter field; elements without a workbench adapter get a
		// null label, and paint then skips the text.
		IWorkbenchAdapter adapter = getAdapter(element);
		if(adapter != null) {
			text = adapter.getLabel(element);
		}
		return text;
	}

	private static IWorkbenchAdapter getAdapter(Object element) {
		if(element instanceof IWorkbenchAdapter) {
			return (IWorkbenchAdapter) element;
		} else if(element instanceof IAdaptable) {
			return ((IAdaptable) element).getAdapter(IWorkbenchAdapter.class);
		} else {
			return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Image getImage(Object element) {
		return labelProvider.getImage(element);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(ViewerCell cell) {
		Object element = cell.getElement();
		cell.setText(getText(element));
		cell.setImage(getImage(element));
		cell.setBackground(getBackground(element));
		cell.setForeground(getForeground(element));
		cell.setFont(getFont(element));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void erase(Event event, Object object) {
        // Clearing SWT.FOREGROUND stops SWT from drawing the text and image natively, since paint
        // draws them.
        event.detail &= (~SWT.FOREGROUND);
		
		if(Version.getOS() == Version.OS.WINDOWS) {
			// On Windows, the background is not drawn natively either
			event.detail &= (~SWT.BACKGROUND);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void measure(Event event, Object element) {
		event.height = ITEM_HEIGHT;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void paint(Event event, Object element) {

		TreeItem item = (TreeItem) event.item;
		
		Rectangle oldClipping = null;

		if(element instanceof IVisibilityToggleable && !(element instanceof CEEnvironmentLayer)) {
			oldClipping = event.gc.getClipping();

			// Ensure that text does not overlap the visibility check box / color button
			int iconOffset = 0;
			if((element instanceof CELayerGroup) || (element instanceof CELayer)) {
				// Text must end 6 px left of the leftmost icon: with the color widget at 234 and a
				// clip starting at 20, the width becomes 208.
				iconOffset = (layout.getXMinColorWidget() ) - oldClipping.x - 6;
			} else {
				iconOffset = (layout.getXMinVisibilityCheckBox() ) - oldClipping.x - 6;
			}
			// Narrows the clip but never widens it beyond the original.
			int newWidth = Math.min(oldClipping.width, iconOffset);
			event.gc.setClipping(oldClipping.x, oldClipping.y, newWidth, oldClipping.height);
		}

		
		Image img = getImage(element);
		if(img != null) {
			Rectangle r = item.getImageBounds(0);
			Rectangle b = img.getBounds();
			// Centers vertically: a 16 px image in a 28 px bound starts 6 px below its top.
			int y = r.y + (r.height - b.height) / 2;
			event.gc.drawImage(img, r.x, y);
		}

		String label = getText(element);
		if(label != null) {
			Rectangle r = item.getTextBounds(0);
			int y = r.y + (r.height - event.gc.getFontMetrics().getHeight()) / 2;
			event.gc.drawText(label, r.x, y, true);
		}

		if(element instanceof IVisibilityToggleable && !(element instanceof CEEnvironmentLayer)) {

			// The full clip is restored so the icons, which lie right of the narrowed area, are
			// not cut off.
			event.gc.setClipping(oldClipping);

			// With a 28 px row, the icon top is event.y + 6.
			final int iconTop = event.y + (event.height - CETreeItemLayout.ICON_SIZE) / 2; 
			
			Image visibilityIcon = ((IVisibilityToggleable)element).isVisible() ? layer_mode_visibility_on : layer_mode_empty;
			event.gc.drawImage(visibilityIcon, layout.getXMinVisibilityCheckBox(), iconTop);
			
			if((element instanceof CELayerGroup) || (element instanceof CELayer)) {
				// Layers and layer groups are cast to ILockable here and to IColor below, so both
				// types must implement these interfaces.
				Image lockIcon = ((ILockable)element).isLocked() ? layer_mode_lock_on : layer_mode_empty;
				event.gc.drawImage(lockIcon, layout.getXMinLockIcon(), iconTop);

				drawColorItem((IColor)element, event.gc, layout.getXMinColorWidget(), iconTop);
			}
			
		}
	}
	
	/**
	 * Draws the empty swatch frame, then fills a 14 by 14 square inset by 1 px when the layer is
	 * colored or has a color. The GC background is set to the layer color only when one exists;
	 * otherwise the fill uses whatever background the GC already had.
	 */
	private void drawColorItem(IColor colorLayer, GC gc, int xMin, int iconTop){
		if (colorLayer.getColor() != null) {
			Color swtColor = colorLayer.getColor().getSWTColor();
			gc.setBackground(swtColor);
		}

		gc.drawImage(layer_mode_color_off, xMin, iconTop);

		if (colorLayer.isColored() || colorLayer.getColor() != null) {
			final int indent = 1;
			final int size = CETreeItemLayout.ICON_SIZE - indent * 2;
			gc.fillRectangle(xMin + indent, iconTop + indent, size, size);
		}
	}
}
