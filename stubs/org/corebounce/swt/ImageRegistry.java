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

	private static ImageDescriptor blank() {
		ImageData data = new ImageData(16, 16, 1, new PaletteData(new RGB(255, 255, 255), new RGB(0, 0, 0)));
		data.transparentPixel = 0;
		return ImageDescriptor.createFromImageDataProvider(zoom -> zoom == 100 ? data : null);
	}
}
