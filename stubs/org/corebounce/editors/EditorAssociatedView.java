// Stand-in for the host framework's editor-associated view, written from the plug-in's calls: a view that
// follows the active editor of the given editor ids. setActivePart gets each such editor when it becomes active
// (and the one active when the view opens), and null when the editor it follows is closed. A view sharing the
// editor's selection (ISharedSelectionPart, same key) has the editor's selection provider.
package org.corebounce.editors;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.ui.ISharedSelectionPart;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

public abstract class EditorAssociatedView extends ViewPart {
	private final Set<String> editorIds;
	private IWorkbenchPart followed;

	private final IPartListener2 partListener = new IPartListener2() {
		@Override
		public void partActivated(IWorkbenchPartReference ref) {
			final IWorkbenchPart part = ref.getPart(false);
			if (isAssociated(part))
				follow(part);
		}

		@Override
		public void partClosed(IWorkbenchPartReference ref) {
			if (ref.getPart(false) == followed)
				follow(null);
		}
	};

	protected EditorAssociatedView(String[] editorIds) {
		this.editorIds = new HashSet<>(Arrays.asList(editorIds));
	}

	/** Whether part is an editor with one of this view's editor ids. */
	public boolean isAssociated(IWorkbenchPart part) {
		return part instanceof IEditorPart && part.getSite() != null && editorIds.contains(part.getSite().getId());
	}

	private void follow(IWorkbenchPart part) {
		followed = part;
		// a part sharing the editor's selection (same key) takes the editor's selection provider as its own
		if (this instanceof ISharedSelectionPart && part instanceof ISharedSelectionPart
				&& ((ISharedSelectionPart) this).getSharedSelectionKey().equals(((ISharedSelectionPart) part).getSharedSelectionKey()))
			getSite().setSelectionProvider(part.getSite().getSelectionProvider());
		setActivePart(part);
	}

	@Override
	public final void createPartControl(Composite parent) {
		createPartControlInternal(parent);
		final IWorkbenchPage page = getSite() == null ? null : getSite().getPage();
		if (page != null) {
			page.addPartListener(partListener);
			final IEditorPart editor = page.getActiveEditor();
			if (isAssociated(editor))
				follow(editor);
		}
	}

	protected abstract void createPartControlInternal(Composite parent);

	/** The associated editor now active, or null when the one followed closed. */
	protected abstract void setActivePart(IWorkbenchPart part);

	@Override
	public final void dispose() {
		if (getSite() != null && getSite().getPage() != null)
			getSite().getPage().removePartListener(partListener);
		disposeInternal();
		super.dispose();
	}

	protected void disposeInternal() {
	}
}
