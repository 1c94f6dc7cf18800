// Stand-in for the host renderer, written from the plug-in's calls: what a pointer position picks (its view ray and
// the pick frustum around it).
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIRectangle;
import org.corebounce.ui.hid.UIVector;

public class IntersectionData {
	public final UIVector pos2D;
	public final Vector3Df rayOrig = new Vector3Df(), rayDir = new Vector3Df();
	public final float[][] frustum;
	public final float[] frustumMat;

	/** The pick data of the picking rectangle around pos. */
	public IntersectionData(C3DContext context, UIVector pos) {
		pos2D = pos;
		UIRectangle rect = new UIRectangle(pos.sub(AbstractToolDispatcher.PICKING_RECT_SIZE2), AbstractToolDispatcher.PICKING_RECT_SIZE);
		context.getViewRay(pos, rayOrig, rayDir);
		frustum = context.getPickFrustum(rect);
		frustumMat = context.getPickMatrix(rect);
	}
}
