// Stand-in for the host framework's font registry, written from the plug-in's calls: one shared font per name, height and style.
package org.corebounce.rcp;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

public final class FontRegistry {
	private static final Map<String, Font> FONTS = new HashMap<>();

	private FontRegistry() {}

	public static Font getFont(String name, int height, int style) {
		String key = name + "|" + height + "|" + style;
		Font font = FONTS.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(Display.getDefault(), name, height, style);
			FONTS.put(key, font);
		}
		return font;
	}
}
