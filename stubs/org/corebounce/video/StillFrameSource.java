// Stand-in for the host framework's image sources, written from the plug-in's calls.
package org.corebounce.video;

/** Still images (pixmaps) read from files. */
public final class StillFrameSource {
	private StillFrameSource() {}

	/** The file extensions of the images it reads (those SWT's ImageLoader reads). */
	public static String[] getPixmapExtensions() {
		return new String[] { "png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff", "ico" };
	}
}
