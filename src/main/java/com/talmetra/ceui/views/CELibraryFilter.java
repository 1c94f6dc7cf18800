/*
 * Hides only the workspace project named ce.lib; non-project resources with that name still pass.
 */
package com.talmetra.ceui.views;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class CELibraryFilter extends ViewerFilter {
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return !(element instanceof IProject) || !"ce.lib".equals(((IProject) element).getName());
	}
}
