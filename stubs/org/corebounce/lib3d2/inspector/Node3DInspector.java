// Stand-in for the host's 3D model inspector, written from the plug-in's calls: the model types it previews.
package org.corebounce.lib3d2.inspector;

public class Node3DInspector {
	private static final String[] CONTENT_TYPES = { "model/obj", "model/vnd.collada+xml", "model/gltf+json", "model/gltf-binary" };

	public static String[] getSupportedContentTypesForPreview() {
		return CONTENT_TYPES.clone();
	}
}
