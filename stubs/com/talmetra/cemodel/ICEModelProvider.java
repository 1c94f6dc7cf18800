// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

/** Something that belongs to or shows a scene. */
public interface ICEModelProvider extends org.eclipse.ui.model.IWorkbenchAdapter {
	CEModel getModel();

	String getLabel(Object element);

	/** As a workbench adapter: no children, image or parent unless the provider says otherwise. */
	@Override
	default Object[] getChildren(Object element) {
		return new Object[0];
	}

	@Override
	default org.eclipse.jface.resource.ImageDescriptor getImageDescriptor(Object element) {
		return null;
	}

	@Override
	default Object getParent(Object element) {
		return null;
	}
}
