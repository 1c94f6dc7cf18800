// Stand-in for the host's 3D tool framework, written from the plug-in's calls.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IntersectionInfo;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public final class ToolUtilities {
	private ToolUtilities() {}

	/** The terrain point under the pointer position, or null. */
	public static Vector3Df mapToTerrain(C3DContext context, UIVector pos) {
		IntersectionInfo info = new IntersectionInfo();
		context.calculateTerrainIntersection(pos, false, false, info);
		return info.pos;
	}

	/** Clears the snapping of the dispatcher (its features and highlights). */
	public static void unsnap(AbstractToolDispatcher<?> td, C3DContext context) {
		if (td != null && td.getSnapper() != null) td.getSnapper().unsnap(td);
	}
}
