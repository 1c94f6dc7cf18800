/*
 * Hides a folder named like the bin folder only when it sits directly under a project; any other
 * element, including a same-named folder deeper down, stays visible.
 */
package com.talmetra.ceui.views;

import com.talmetra.cityengine.version.CEFolder;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class CEBinFilter extends ViewerFilter {
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return !(element instanceof IContainer) //
				|| !(((IContainer) element).getParent() instanceof IProject) //
				|| !CEFolder.BIN.toString().equals(((IContainer) element).getName());
	}
}
