// Stand-in for the host's 3D tool framework, written from the plug-in's calls: changes a selection provider's
// selection by a selection mode.
package org.corebounce.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.hid.ITarget;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;

public class Selector {
	private final ISelectionProvider selectionProvider;

	public Selector(ISelectionProvider selectionProvider) {
		this.selectionProvider = selectionProvider;
	}

	public void setModelSelection(Collection<?> objects) {
		setModelSelection(objects, ITarget.SelectionMode.REPLACE);
	}

	/** REPLACE selects objects; ADD adds them, SUBTRACT removes them, INVERT toggles each. */
	public void setModelSelection(Collection<?> objects, ITarget.SelectionMode mode) {
		Set<Object> selected = new LinkedHashSet<>();
		if (mode != ITarget.SelectionMode.REPLACE && selectionProvider.getSelection() instanceof IStructuredSelection)
			selected.addAll(((IStructuredSelection) selectionProvider.getSelection()).toList());
		switch (mode) {
		case SUBTRACT:
			selected.removeAll(objects);
			break;
		case INVERT:
			for (Object o : objects) if (!selected.remove(o)) selected.add(o);
			break;
		default:
			selected.addAll(objects);
		}
		selectionProvider.setSelection(new LeadStructuredSelection(new ArrayList<>(selected)));
	}
}
