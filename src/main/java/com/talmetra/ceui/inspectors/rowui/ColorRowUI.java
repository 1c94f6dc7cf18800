/*
 * Redraws the label's swatch each time the combo text is set. The text is parsed as a color, and
 * when it is one, that color is painted into a new small image that replaces the previous one.
 */
package com.talmetra.ceui.inspectors.rowui;

import com.esri.prt.clients.ce.IAttributesRow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Label;

/**
 * Combo row of a color attribute ("#rrggbb"); the label shows a swatch of the current color.
 *
 * @param <RT> the row type
 */
public class ColorRowUI<RT extends IAttributesRow<?>> extends ComboRowUI<RT> {

	private static final int SWATCH_SIZE = 12;

	private Image swatch;

	public ColorRowUI(IRowUIContainer<RT> container, RT row, boolean usesSharedContent) {
		super(container, row, usesSharedContent);
	}

	@Override
	public void setText(String newText) {
		super.setText(newText);
		updateSwatch(newText);
	}

	private void updateSwatch(String text) {
		if (!(label instanceof Label) || label.isDisposed()) {
			return;
		}
		Image old = swatch;
		// Text that is no color leaves the label without an image.
		swatch = null;
		RGB rgb = toRGB(text);
		if (rgb != null) {
			swatch = new Image(label.getDisplay(), SWATCH_SIZE, SWATCH_SIZE);
			GC gc = new GC(swatch);
			Color color = new Color(label.getDisplay(), rgb);
			gc.setBackground(color);
			gc.fillRectangle(0, 0, SWATCH_SIZE, SWATCH_SIZE);
			gc.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			// The border is drawn at size minus one so it stays inside the 12-pixel image.
			gc.drawRectangle(0, 0, SWATCH_SIZE - 1, SWATCH_SIZE - 1);
			gc.dispose();
			// The GC and the color are released at once; only the image is kept while the label
			// shows it.
			color.dispose();
		}
		((Label) label).setImage(swatch);
		// The old image is disposed only after the label has switched to the new one.
		if (old != null) {
			old.dispose();
		}
	}

	/**
	 * The color of "#rrggbb" text, or null for other text.
	 */
	static RGB toRGB(String text) {
		if (text == null || !text.matches("#[0-9a-fA-F]{6}")) {
			return null;
		}
		// For example "#ff8000" gives v = 0xff8000, so red 255, green 128 and blue 0.
		int v = Integer.parseInt(text.substring(1), 16);
		return new RGB(v >> 16 & 0xff, v >> 8 & 0xff, v & 0xff);
	}

	@Override
	public void dispose() {
		super.dispose();
		if (swatch != null) {
			swatch.dispose();
			swatch = null;
		}
	}
}
