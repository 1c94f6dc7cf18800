/*
 * Feeds a JFace tree viewer by delegating structure queries to workbench adapters. Child lists
 * come from the element itself when it is an IWorkbenchAdapter, otherwise from the platform
 * adapter manager. Parents come from the model tree adapter captured for the viewer input in
 * inputChanged, which must therefore run with a non-null input before getParent is called.
 */
package com.talmetra.ceui.editors;

import com.talmetra.cemodel.CEModelTreeAdapter;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class CETreeContentProvider implements ITreeContentProvider {
	private CEModelTreeAdapter adapter;

	@Override
	public void dispose() {
		adapter = null;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if(newInput == null) {
			adapter = null;
		} else {
			// The adapter registered for the input must be a CEModelTreeAdapter, or this cast
			// throws ClassCastException.
			adapter = (CEModelTreeAdapter) Platform.getAdapterManager().getAdapter(newInput, IWorkbenchAdapter.class);
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// First check whether the element is a workbench adapter itself.
		if (parentElement instanceof IWorkbenchAdapter) {
			return ((IWorkbenchAdapter) parentElement).getChildren(parentElement);
		}
		// Try to get the element's workbench adapter.
		else return getAdapter(parentElement).getChildren(parentElement);
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds the full child array only to test whether it is empty.
		return (getChildren(element).length>0);
	}

	@Override
	public Object getParent(Object element) {
		return adapter.getTreeParent(element);
	}

	/**
	 * Goes through the adapter manager even when the element is IAdaptable, unlike the label
	 * provider's own lookup.
	 */
	private static IWorkbenchAdapter getAdapter(Object element) {
		return Platform.getAdapterManager().getAdapter(element, IWorkbenchAdapter.class);
	}
}
