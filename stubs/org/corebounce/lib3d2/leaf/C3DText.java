// Stand-in for the host renderer's text drawing, written from the plug-in's calls: the fonts bitmap text is
// drawn with (SWT fonts of the display's system font, in three sizes).
package org.corebounce.lib3d2.leaf;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public final class C3DText {
	private C3DText() {}

	public enum Size { SMALL, NORMAL, LARGE }

	/** A font text is drawn with. */
	public static final class FontHandle {
		private final Size size;
		private Font font;

		FontHandle(Size size) {
			this.size = size;
		}

		public Size getSize() { return size; }

		/** The SWT font (made on first use). */
		public synchronized Font getFont() {
			if (font == null) {
				final FontData data = Display.getDefault().getSystemFont().getFontData()[0];
				data.setHeight(Math.round(data.getHeight() * (size == Size.SMALL ? 0.85f : size == Size.LARGE ? 1.3f : 1f)));
				font = new Font(Display.getDefault(), data);
			}
			return font;
		}
	}

	private static final FontHandle[] FONTS = { new FontHandle(Size.SMALL), new FontHandle(Size.NORMAL), new FontHandle(Size.LARGE) };

	public static FontHandle getFont(Size size) {
		return FONTS[size.ordinal()];
	}

	/** Screen pixels per font point: the display's dots per inch over the usual 96. */
	public static float getFontSizeFactor() {
		return Display.getDefault().getDPI().y / 96f;
	}
}
