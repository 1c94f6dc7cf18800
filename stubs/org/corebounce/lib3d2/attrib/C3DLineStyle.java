// Stand-in for the host renderer's line-style node, written from the plug-in's calls.
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.C3DINode;

public class C3DLineStyle extends C3DINode {
	public enum WidthMode { ABSOLUTE, RELATIVE }

	private final float width;
	private final WidthMode mode;
	private int factor = 1, pattern = 0xFFFF;

	public C3DLineStyle(float width, WidthMode mode) {
		super("lineStyle");
		this.width = width;
		this.mode = mode;
	}

	/** Dashes: each bit of pattern stands for factor pixels (0xFFFF: solid). */
	public void setStipple(int factor, int pattern) {
		this.factor = factor;
		this.pattern = pattern;
	}

	public int getStipplePattern() { return pattern; }
	public int getStippleFactor() { return factor; }
	public float getWidth() { return width; }
	public WidthMode getWidthMode() { return mode; }
}
