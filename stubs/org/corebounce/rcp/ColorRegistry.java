// Stand-in for the host framework's color registry, written from the plug-in's calls: one shared SWT color per RGB.
package org.corebounce.rcp;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public final class ColorRegistry {
	private static final Map<RGB, Color> COLORS = new HashMap<>();

	private ColorRegistry() {}

	public static synchronized Color getSWTColor(RGB rgb) {
		return COLORS.computeIfAbsent(rgb, c -> new Color(Display.getDefault(), c));
	}

	public static Color getSWTColor(int red, int green, int blue) {
		return getSWTColor(new RGB(red, green, blue));
	}

	private static Color system(int id) {
		return Display.getDefault().getSystemColor(id);
	}

	/** Background of editable fields. */
	public static Color getForeground1Color() {
		return system(org.eclipse.swt.SWT.COLOR_LIST_BACKGROUND);
	}

	public static Color getBackgroundColor() {
		return system(org.eclipse.swt.SWT.COLOR_WIDGET_BACKGROUND);
	}

	public static Color getBorderColor() {
		return system(org.eclipse.swt.SWT.COLOR_WIDGET_NORMAL_SHADOW);
	}

	public static Color getHoverColor() {
		return getSWTColor(220, 232, 248);
	}

	public static Color getSystemSelectionColor() {
		return system(org.eclipse.swt.SWT.COLOR_LIST_SELECTION);
	}

	/** Normal text. */
	public static Color getText1Color() {
		return system(org.eclipse.swt.SWT.COLOR_WIDGET_FOREGROUND);
	}

	/** Secondary text (e.g. row numbers). */
	public static Color getText2Color() {
		return system(org.eclipse.swt.SWT.COLOR_DARK_GRAY);
	}

	/** Text of things not in use. */
	public static Color getText4Color() {
		return system(org.eclipse.swt.SWT.COLOR_GRAY);
	}

	/** Text of locked or hidden things. */
	public static Color getText3Color() {
		return system(org.eclipse.swt.SWT.COLOR_WIDGET_DISABLED_FOREGROUND);
	}

	/** Whether the widgets have a dark background. */
	public static boolean isDarkTheme() {
		RGB bg = getBackgroundColor().getRGB();
		return (bg.red * 299 + bg.green * 587 + bg.blue * 114) / 1000 < 128;
	}

	public static Color getBackgroundSelectedColor() {
		return system(org.eclipse.swt.SWT.COLOR_LIST_SELECTION);
	}

	/** Background of a selected row under the pointer. */
	public static Color getBackgroundHotSelectedColor() {
		return blend(getBackgroundSelectedColor(), getBackgroundColor(), 80);
	}

	/** Background of a row under the pointer. */
	public static Color getBackgroundHotDefaultColor() {
		return blend(getHoverColor(), getBackgroundColor(), 50);
	}

	/** c1 mixed into c2: percent of c1, the rest of c2. */
	public static Color blend(Color c1, Color c2, int percent) {
		RGB a = c1.getRGB(), b = c2.getRGB();
		return getSWTColor((a.red * percent + b.red * (100 - percent)) / 100, (a.green * percent + b.green * (100 - percent)) / 100,
				(a.blue * percent + b.blue * (100 - percent)) / 100);
	}
}
