// Stand-in for the host's input-device layer (a viewport position or size in pixels), written from the plug-in's calls.
// The stand-in keeps one pixel convention: its GL and SWT forms carry the same numbers.
package org.corebounce.ui.hid;

import org.corebounce.math.Vector2Df;
import org.eclipse.swt.graphics.Point;

public final class UIVector {
	public static final UIVector ZERO = new UIVector(0, 0);

	private final float x, y;

	public UIVector(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public static UIVector fromGL(float x, float y) {
		return new UIVector(x, y);
	}

	public static UIVector fromSWT(int x, int y) {
		return new UIVector(x, y);
	}

	public float x() { return x; }
	public float y() { return y; }

	public UIVector add(UIVector v) {
		return new UIVector(x + v.x, y + v.y);
	}

	public UIVector sub(UIVector v) {
		return new UIVector(x - v.x, y - v.y);
	}

	public UIVector mul(float f) {
		return new UIVector(x * f, y * f);
	}

	public Vector2Df getGL() {
		return new Vector2Df(x, y);
	}

	public Point getSWT() {
		return new Point(Math.round(x), Math.round(y));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UIVector && ((UIVector) o).x == x && ((UIVector) o).y == y;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(x) * 31 + Float.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
