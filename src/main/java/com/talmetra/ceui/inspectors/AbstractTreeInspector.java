/*
 * Shows the inspected object in a tree viewer, where the object serves as its own content
 * provider, label provider and input. The supported content types are fixed at construction.
 * Disposal is tracked by a flag of its own, set after the tree is disposed, and setFocus does
 * nothing once that flag is set.
 */
package com.talmetra.ceui.inspectors;

import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.ui.Managed;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public abstract class AbstractTreeInspector<T extends ITreeContentProvider> extends AbstractInspector<T> {

	private boolean disposed;
	
	private final Managed<TreeViewer> treeUI = new Managed<TreeViewer>();
	/**
	 * Returned unchanged by getSupportedContentTypes.
	 */
	private final String[] types;
	
	protected AbstractTreeInspector(String[] types) {
		this.types = types;
	}
	
	@Override
	public void createPartControl(Inspector inspector, Composite parent, InspectorInput<T> input) {
		treeUI.set(new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL));
		// The tree spans three columns of the parent's grid and grows in both directions.
		treeUI.get().getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		// The cast requires the inspected object to also implement ILabelProvider.
		treeUI.get().setLabelProvider((ILabelProvider) input.getObject());
		treeUI.get().setContentProvider(input.getObject());
		treeUI.get().setInput(input.getObject());
	}

	@Override
	public String[] getSupportedContentTypes() {
		return types;
	}

	@Override
	public void disposeInspectorAdapter() {
		treeUI.disposeManaged();
		disposed = true;
	}

	@Override
	public void setFocus() {
		if (!isDisposed()) {
			treeUI.get().getTree().setFocus();
		}
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

}
