// Stand-in for the host renderer's lasso picking area, written from the plug-in's calls: a screen polygon of a viewport.
package org.corebounce.lib3d2;

import java.awt.Polygon;

import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class C3DIntersectionRaster {
	private final C3DContext context;
	private final Polygon polygon;

	public C3DIntersectionRaster(C3DContext context, Polygon polygon) {
		this.context = context;
		this.polygon = polygon;
	}

	/** Whether the render point p is seen inside the polygon. */
	public boolean contains(Vector3Df p) {
		C3DContext.ScreenPoint s = context.mapToViewport(p);
		if (s.depth <= 0) return false;
		UIVector v = s.getScreenPos();
		return polygon.contains(v.x(), v.y());
	}
}
