/*
 * Tree filter that shows an element if it matches, has a matching descendant, or has a matching
 * ancestor. A null matcher shows everything, and the load-status element of an input that reports
 * load progress always passes. The descendant search records every element found to have a
 * matching descendant in parentsWithMatchingChildren, so later select calls for those elements
 * return at once. setMatcher empties this cache.
 */
package com.talmetra.ceui.views;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class SearchFilter extends ViewerFilter {

	public interface IMatcher {
		/**
		 * Returns true if search string match with element object to show
		 * 
		 * @param viewer
		 *            The structured viewer contributed to.
		 * @param element
		 *            The element to filter.
		 */
		public boolean matches(StructuredViewer viewer, Object element);
	}

	private IMatcher matcher;

	private Set<Object> parentsWithMatchingChildren = new HashSet<Object>();

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// No matcher set means no filtering.
		if (matcher == null) {
			return true;
		}
		
		else if (viewer.getInput() instanceof IInputLoadProgress) {
			// The status element shown while a progress-reporting input is loading is never
			// filtered out.
			Object inputTree = viewer.getInput();
			Object status = ((IInputLoadProgress) inputTree).getStatus();
			
			if (inputTree instanceof IInputLoadProgress && inputTree == (IInputLoadProgress) inputTree
					&& element.equals(status))
				return true;
		}
		
		// An element cached by an earlier descendant search passes without another traversal.
		if (parentsWithMatchingChildren.contains(element)) {
			return true;
		}
		
		if (matchesOrHasMatchingChild((StructuredViewer) viewer, element)) {
			return true;
		} else if (hasMatchingParent((StructuredViewer) viewer, element)) {
			return true;
		} else {
			return false;
		}
	}

	public void setMatcher(IMatcher matcher) {
		this.matcher = matcher;
		// Cached results were computed with the previous matcher, so they are dropped.
		parentsWithMatchingChildren.clear();
	}

	protected boolean matches(StructuredViewer viewer, Object element) {
		return matcher.matches(viewer, element);
	}

	protected boolean hasMatchingParent(StructuredViewer viewer, Object element) {
		// Requires a tree content provider; walks getParent upward until null and stops at the
		// first matching ancestor.
		IContentProvider contentProvider = viewer.getContentProvider();
		ITreeContentProvider treeContentProvider = (ITreeContentProvider) contentProvider;
		Object parent = treeContentProvider.getParent(element);
		if (parent == null) {
			return false;
		}
		if (matches(viewer, parent)) {
			return true;
		}
		
		return hasMatchingParent(viewer, parent);
	}
	
	protected boolean matchesOrHasMatchingChild(StructuredViewer viewer, Object element) {
		IContentProvider contentProvider = viewer.getContentProvider();
		ITreeContentProvider treeContentProvider = (ITreeContentProvider) contentProvider;
		boolean hasMatchingChild = false;
		for (Object child : treeContentProvider.getChildren(element)) {
			// The recursive call comes before the || so every child subtree is searched, even
			// after a match, and every ancestor of a match gets cached.
			hasMatchingChild = matchesOrHasMatchingChild(viewer, child) || hasMatchingChild;
		}
		if (hasMatchingChild) {
			parentsWithMatchingChildren.add(element);
		}

		return hasMatchingChild || matches(viewer, element);
	}
	
	public Set<Object> getParentsWithMatchingChildren() {
		return parentsWithMatchingChildren;
	}
}
