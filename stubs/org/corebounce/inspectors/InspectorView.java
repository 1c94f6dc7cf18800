// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

/**
 * A view holding an inspector that shows what is selected in the other parts of the workbench page; the view's tool
 * bar holds the items of the sections shown.
 */
public class InspectorView extends ViewPart implements IInspectorToolbarProvider {
	public static final String ID = IDUtilities.id(InspectorView.class);

	private Inspector inspector;

	private final ISelectionListener pageListener = new ISelectionListener() {
		@Override
		public void selectionChanged(IWorkbenchPart part, ISelection selection) {
			if (part != InspectorView.this && selection instanceof IStructuredSelection && !selection.isEmpty() && inspector != null)
				inspector.selectionChanged(part.getSite().getId(), selection);
		}
	};

	/** What was selected in a part that closes (a scene editor, say) is shown no longer. */
	private final IPartListener2 partListener = new IPartListener2() {
		@Override
		public void partClosed(IWorkbenchPartReference ref) {
			if (inspector != null && !inspector.isDisposed() && ref.getId().equals(inspector.lastPartId))
				inspector.selectionChanged(ref.getId(), StructuredSelection.EMPTY);
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		ScrolledComposite scroll = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		inspector = new Inspector(scroll, SWT.NONE, getSite(), this);
		scroll.setContent(inspector);
		getSite().getPage().addPostSelectionListener(pageListener);
		getSite().getPage().addPartListener(partListener);
		initializeSelection();
	}

	/** Shows what is selected when the view opens; subclasses know where to find it. */
	protected void initializeSelection() {
	}

	/** The sections shown now put their items in the view's tool bar. */
	@Override
	public void updateToolbar(Object selection) {
		inspector.addToolbarItems(getViewSite().getActionBars().getToolBarManager());
		getViewSite().getActionBars().updateActionBars();
	}

	/** A section that goes takes its items out of the view's tool bar. */
	@Override
	public void disposeInspectorAdapter(Inspector inspector, IInspectorAdapter<?> adapter) {
		adapter.removeToolbarItems(getViewSite().getActionBars().getToolBarManager());
	}

	public Inspector getInspector() {
		return inspector;
	}

	@Override
	public void setFocus() {
		if (inspector != null && !inspector.isDisposed())
			inspector.setFocus();
	}

	@Override
	public void dispose() {
		getSite().getPage().removePostSelectionListener(pageListener);
		getSite().getPage().removePartListener(partListener);
		super.dispose();
	}
}
