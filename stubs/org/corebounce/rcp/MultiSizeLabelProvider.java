// Stand-in for the host framework's label provider, written from the plug-in's calls: images from the elements' workbench adapters.
package org.corebounce.rcp;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class MultiSizeLabelProvider {
	private static final Map<ImageDescriptor, Image> IMAGES = new HashMap<>();

	/** The small image of the element's workbench adapter, or null. */
	public Image getImage(Object element) {
		IWorkbenchAdapter adapter = Adapters.adapt(element, IWorkbenchAdapter.class);
		ImageDescriptor descriptor = adapter == null ? null : adapter.getImageDescriptor(element);
		if (descriptor == null)
			return null;
		Image image = IMAGES.get(descriptor);
		if (image == null || image.isDisposed()) {
			image = descriptor.createImage(false);
			if (image != null)
				IMAGES.put(descriptor, image);
		}
		return image;
	}
}
