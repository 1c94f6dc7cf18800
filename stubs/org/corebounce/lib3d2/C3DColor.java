// Stand-in for the host renderer's RGBA color (components 0..1), written from the plug-in's calls.
package org.corebounce.lib3d2;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class C3DColor {
	public static final C3DColor RED = new C3DColor(1f, 0f, 0f);

	private final float r, g, b, a;

	public C3DColor(float r, float g, float b, float a) {
		this.r = clamp(r); this.g = clamp(g); this.b = clamp(b); this.a = clamp(a);
	}

	public C3DColor(float r, float g, float b) {
		this(r, g, b, 1f);
	}

	public C3DColor(int r, int g, int b) {
		this(r / 255f, g / 255f, b / 255f, 1f);
	}

	public C3DColor(RGB rgb) {
		this(rgb.red, rgb.green, rgb.blue);
	}

	public C3DColor(Color color) {
		this(color.getRGB());
	}

	/** A color from a hex string "#RRGGBB". */
	public C3DColor(String hex) {
		this(Integer.parseInt(hex.substring(1, 3), 16), Integer.parseInt(hex.substring(3, 5), 16), Integer.parseInt(hex.substring(5, 7), 16));
	}

	private static float clamp(float v) {
		return Math.max(0f, Math.min(1f, v));
	}

	/** A new color with the deltas added to each channel, clamped to 0..1. */
	public C3DColor add(float dr, float dg, float db, float da) {
		return new C3DColor(r + dr, g + dg, b + db, a + da);
	}

	public float getRed() { return r; }
	public float getGreen() { return g; }
	public float getBlue() { return b; }
	public float getAlpha() { return a; }
	public int getRed255() { return Math.round(r * 255); }
	public int getGreen255() { return Math.round(g * 255); }
	public int getBlue255() { return Math.round(b * 255); }

	/** The shared SWT color of this color. */
	/** state with this color set (the stand-in renderer keeps states as they are). */
	/** The state drawing in this color, with its alpha. */
	public com.esri.renderer.IRenderer.IImmutableState iStateColor4(com.esri.renderer.IRenderer renderer, com.esri.renderer.IRenderer.IImmutableState state) {
		return renderer.setColor(state, r, g, b, a);
	}

	/** The state drawing in this color, opaque. */
	public com.esri.renderer.IRenderer.IImmutableState iStateColor3(com.esri.renderer.IRenderer renderer, com.esri.renderer.IRenderer.IImmutableState state) {
		return renderer.setColor(state, r, g, b, 1f);
	}

	// ---- the colors of the workbench theme (from the system colors of the display)

	private static C3DColor system(int id) {
		return new C3DColor(org.eclipse.swt.widgets.Display.getDefault().getSystemColor(id));
	}

	public static C3DColor getThemeBackground() { return system(org.eclipse.swt.SWT.COLOR_WIDGET_BACKGROUND); }
	public static C3DColor getThemeBorderColor() { return system(org.eclipse.swt.SWT.COLOR_WIDGET_BORDER); }
	public static C3DColor getThemeSelectionColor() { return system(org.eclipse.swt.SWT.COLOR_LIST_SELECTION); }
	public static C3DColor getThemeText1Color() { return system(org.eclipse.swt.SWT.COLOR_WIDGET_FOREGROUND); }
	public static C3DColor getThemeText2Color() { return system(org.eclipse.swt.SWT.COLOR_WIDGET_DARK_SHADOW); }

	public org.eclipse.swt.graphics.Color getSWTColor() {
		return org.corebounce.rcp.ColorRegistry.getSWTColor(getRGB());
	}

	public RGB getRGB() {
		return new RGB(getRed255(), getGreen255(), getBlue255());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof C3DColor && ((C3DColor) o).r == r && ((C3DColor) o).g == g && ((C3DColor) o).b == b && ((C3DColor) o).a == a;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(r) * 31 * 31 * 31 + Float.hashCode(g) * 31 * 31 + Float.hashCode(b) * 31 + Float.hashCode(a);
	}
}
