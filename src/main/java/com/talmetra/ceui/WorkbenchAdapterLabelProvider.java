/*
 * Supplies labels and images by adapting each element to IWorkbenchAdapter through the platform's
 * Adapters utility; getText and getImage adapt anew on each call and return null when adaptation
 * yields no adapter.
 */
package com.talmetra.ceui;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.rcp.IMultiSizeLabelProvider;
import org.corebounce.swt.ImageRegistry;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * A label provider that provides adaptation to <code>IWorkbenchAdapter</code>.
 */
public class WorkbenchAdapterLabelProvider extends BaseLabelProvider implements IMultiSizeLabelProvider {

	/**
	 * Accepts any adaptable element, even one that later yields no workbench adapter.
	 */
	public boolean isHandled(Object element) {
		return element instanceof IWorkbenchAdapter || element instanceof IAdaptable;
	}
	
	private IWorkbenchAdapter getWorkbenchAdapter(Object element) {
		return Adapters.adapt(element, IWorkbenchAdapter.class);
	}

	public final String getText(Object element) {
		String label = null;
		IWorkbenchAdapter workbenchAdapter = getWorkbenchAdapter(element);
		if (workbenchAdapter != null) {
			label = workbenchAdapter.getLabel(element);
		}
		return label;
	}

	public Image getImage(Object element, ITypeLabelProvider.ImageSize imageSize) {
		// Only the 16x16 size is served; any other size returns null.
		if (imageSize != ITypeLabelProvider.ImageSize.SMALL_16x16) {
			return null;
		}
		ImageDescriptor imageDescriptor = null;
		IWorkbenchAdapter workbenchAdapter = getWorkbenchAdapter(element);
		if (workbenchAdapter != null) {
			imageDescriptor = workbenchAdapter.getImageDescriptor(element);
		}
		// The descriptor becomes an image through ImageRegistry; a null descriptor gives null.
		return imageDescriptor != null ? ImageRegistry.getImageDescriptorImage(imageDescriptor) : null;
	}
}
