// Stand-in for the host framework's image / video source registry, written from the plug-in's calls: the MIME
// types of the image files it can read (those SWT's ImageLoader reads).
package org.corebounce.video;

public final class FrameSourceSinkRegistry {
	private FrameSourceSinkRegistry() {}

	public static String[] getSupportedSourceTypes() {
		return new String[] { "image/png", "image/jpeg", "image/gif", "image/bmp", "image/tiff", "image/x-icon" };
	}
}
