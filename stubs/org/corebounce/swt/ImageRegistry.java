// Stand-in for the host framework's image registry, written from the plug-in's calls.
// Images come from the plug-in's bundle; missing art is a blank placeholder.
package org.corebounce.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public final class ImageRegistry {
	private static final Map<String, Image> IMAGES = new HashMap<>();

	private ImageRegistry() {}

	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path) {
		return getPluginImageDescriptor(pluginId, path, SVGTheming.NONE);
	}

	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path, SVGTheming theming) {
		ImageDescriptor d = null;
		try {
			d = AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, path);
		} catch (RuntimeException | LinkageError e) {
			// no platform: only the placeholder
		}
		return d != null ? d : blank();
	}

	public static Image getPluginImage(String pluginId, String path) {
		return IMAGES.computeIfAbsent(pluginId + ":" + path, k -> getPluginImageDescriptor(pluginId, path).createImage());
	}

	/** The image scaled to width x height, made once and kept. */
	public static Image getPluginImage(String pluginId, String path, int width, int height) {
		return IMAGES.computeIfAbsent(pluginId + ":" + path + ":" + width + "x" + height,
				k -> ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? getPluginImageDescriptor(pluginId, path).getImageData(100).scaledTo(width, height) : null).createImage());
	}

	/** The image of the descriptor, made once and kept. */
	public static Image getImageDescriptorImage(ImageDescriptor descriptor) {
		return IMAGES.computeIfAbsent("descriptor:" + System.identityHashCode(descriptor) + ":" + descriptor, k -> descriptor.createImage());
	}

	/** The placeholder of missing art: a blank square with a grey frame, so that a tool item showing it can be found. */
	private static ImageDescriptor blank() {
		ImageData data = new ImageData(16, 16, 1, new PaletteData(new RGB(255, 255, 255), new RGB(160, 160, 160)));
		data.transparentPixel = 0;
		for (int i = 1; i < 15; i++) {
			data.setPixel(i, 1, 1);
			data.setPixel(i, 14, 1);
			data.setPixel(1, i, 1);
			data.setPixel(14, i, 1);
		}
		return ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? data : null);
	}

	/** One image in several sizes. */
	public static class ImageSet {
		private final ImageDescriptor[] descriptors;

		public ImageSet(ImageDescriptor[] descriptors) {
			this.descriptors = descriptors;
		}

		public ImageDescriptor[] getDescriptors() {
			return descriptors;
		}
	}

	/** The set's image closest to the size (the stand-in sets keep one size each). */
	public static ImageDescriptor getImageSetImageDescriptor(ImageSet set, int size) {
		return set == null || set.descriptors.length == 0 ? null : set.descriptors[set.descriptors.length - 1];
	}
}
