// Stand-in for the host's input-device layer (a viewport rectangle: position and size in pixels), written from the plug-in's calls.
package org.corebounce.ui.hid;

public final class UIRectangle {
	private final UIVector pos, size;

	public UIRectangle(UIVector pos, UIVector size) {
		this.pos = pos;
		this.size = size;
	}

	public UIVector getPos() { return pos; }
	public UIVector getSize() { return size; }

	/** The smallest rectangle holding this one and r (sizes taken as spans in either direction). */
	public UIRectangle add(UIRectangle r) {
		float x0 = Math.min(minX(), r.minX()), y0 = Math.min(minY(), r.minY());
		float x1 = Math.max(maxX(), r.maxX()), y1 = Math.max(maxY(), r.maxY());
		return new UIRectangle(new UIVector(x0, y0), new UIVector(x1 - x0, y1 - y0));
	}

	public boolean contains(UIVector p) {
		return p.x() >= minX() && p.x() <= maxX() && p.y() >= minY() && p.y() <= maxY();
	}

	private float minX() { return Math.min(pos.x(), pos.x() + size.x()); }
	private float maxX() { return Math.max(pos.x(), pos.x() + size.x()); }
	private float minY() { return Math.min(pos.y(), pos.y() + size.y()); }
	private float maxY() { return Math.max(pos.y(), pos.y() + size.y()); }

	@Override
	public String toString() {
		return "[" + pos + " " + size + "]";
	}
}
