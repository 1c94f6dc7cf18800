// Stand-in for the host framework's image inspector, written from the plug-in's calls: the image types it previews.
package org.corebounce.frame.inspector;

public class BufferedImageInspector {
	private static final String[] CONTENT_TYPES = { "image/png", "image/jpeg", "image/gif", "image/bmp", "image/tiff" };

	public static String[] getSupportedContentTypesForPreview() {
		return CONTENT_TYPES.clone();
	}
}
