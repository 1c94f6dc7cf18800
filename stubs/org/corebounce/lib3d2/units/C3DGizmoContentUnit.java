// Stand-in for the host renderer's units, written from the plug-in's calls.
package org.corebounce.lib3d2.units;

import org.corebounce.lib3d2.C3DScene;

/** The unit drawing a scene's gizmos (axes, handles); the stand-in draws nothing. */
public class C3DGizmoContentUnit {
	private final C3DScene scene;

	public C3DGizmoContentUnit(C3DScene scene) {
		this.scene = scene;
	}
}
