package com.talmetra.ceui.editors;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The viewer of the scene tree. A click on a row icon (visibility, lock, colour) must not change the
 * model selection: preventUpdateSelection swallows the next selection the viewer would report and shows the
 * scene's selection again (the click selected the row in the widget). The scene's selection shown in the tree
 * (which holds no shape tree nodes, for one) is not reported back.
 */
public class CETreeViewer extends TreeViewer {

	private boolean preventUpdateSelection, showing;
	private ISelection shown = StructuredSelection.EMPTY;

	public CETreeViewer(Composite parent, int style) {
		super(parent, style);
	}

	/** The next selection change of the viewer is not passed on to its listeners. */
	public void preventUpdateSelection() {
		preventUpdateSelection = true;
	}

	@Override
	protected void updateSelection(ISelection selection) {
		if (preventUpdateSelection) {
			preventUpdateSelection = false;
			setSelection(shown, false);
			return;
		}
		if (!showing)
			super.updateSelection(selection);
	}

	/** Shows a selection made elsewhere (the scene's): it is not reported back as one the tree made. */
	@Override
	public void setSelection(ISelection selection, boolean reveal) {
		showing = true;
		shown = selection;
		try {
			super.setSelection(selection, reveal);
		} finally {
			showing = false;
		}
	}

	/** True while the viewer is refreshing or updating its items. */
	@Override
	public boolean isBusy() {
		return super.isBusy();
	}

	/** Updates every element shown in the tree for the given property; the label provider decides which rows change. */
	public void updateRecursive(String property) {
		if (getTree().isDisposed())
			return;
		String[] properties = property == null ? null : new String[] { property };
		for (TreeItem item : getTree().getItems())
			updateRecursive(item, properties);
	}

	private void updateRecursive(Item item, String[] properties) {
		Object element = item.getData();
		if (element != null)
			update(element, properties);
		if (item instanceof TreeItem && !item.isDisposed())
			for (TreeItem child : ((TreeItem) item).getItems())
				updateRecursive(child, properties);
	}
}
