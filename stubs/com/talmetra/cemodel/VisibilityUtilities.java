// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

public class VisibilityUtilities {
	/** Makes the objects visible in the scene: they join its scene graph. */
	public static void add(org.corebounce.lib3d2.C3DScene scene, java.util.Collection<?> objects) {
		for (Object o : objects)
			scene.getSceneGraphUnit().add(o);
	}
}
