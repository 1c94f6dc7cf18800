// Stand-in for the host framework's selection helpers, written from the plug-in's calls.
package org.corebounce.ui;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class SelectionUtilities {
	private SelectionUtilities() {}

	/** The selection with each element that stands for a derivable source (e.g. a generated model) replaced by that source. */
	public static LeadStructuredSelection promoteToDerivableSources(ISelection selection) {
		java.util.List<Object> result = new java.util.ArrayList<>();
		Object lead = selection instanceof LeadStructuredSelection ? ((LeadStructuredSelection) selection).getLeadElement() : null;
		for (Object o : elements(selection)) {
			Object p = o instanceof org.corebounce.caf.IPromoteToDerivableSource ? ((org.corebounce.caf.IPromoteToDerivableSource) o).tryPromoteToDerivableSource() : null;
			if (p == null) p = o;
			if (o == lead) lead = p;
			if (!result.contains(p)) result.add(p);
		}
		if (lead != null) {
			result.remove(lead);
			result.add(0, lead);
		}
		return new LeadStructuredSelection(result);
	}

	/** The lead element of a lead selection, else the first element (null when empty). */
	public static Object leadElement(IStructuredSelection selection) {
		if (selection instanceof LeadStructuredSelection) return ((LeadStructuredSelection) selection).getLeadElement();
		return selection == null ? null : selection.getFirstElement();
	}

	/** Whether more than one element is selected. */
	public static boolean isMultiselection(ISelection selection) {
		return selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() > 1;
	}

	/** The selected elements in selection order; empty for a null or non-structured selection. */
	public static Set<Object> elements(ISelection selection) {
		Set<Object> result = new LinkedHashSet<>();
		if (selection instanceof IStructuredSelection)
			for (Object o : ((IStructuredSelection) selection).toArray())
				result.add(o);
		return result;
	}

	/** The first selected element that is, or adapts to, the type; null if none. */
	public static <T> T firstElement(ISelection selection, Class<T> type) {
		for (Object o : elements(selection)) {
			T t = Adapters.adapt(o, type);
			if (t != null) return t;
		}
		return null;
	}

	/** The selected elements; identity: compared by reference (else by equals). */
	public static Set<Object> elements(ISelection selection, boolean identity) {
		Set<Object> result = identity ? new org.corebounce.collections.IdentityHashSet<Object>() : new LinkedHashSet<Object>();
		result.addAll(elements(selection));
		return result;
	}

	/** The selected elements that are of the type. */
	public static <T> Set<T> elements(ISelection selection, Class<T> type) {
		Set<T> result = new LinkedHashSet<>();
		for (Object o : elements(selection))
			if (type.isInstance(o)) result.add(type.cast(o));
		return result;
	}

	public static Set<Object> elements(org.eclipse.jface.viewers.SelectionChangedEvent event) {
		return elements(event.getSelection());
	}

	public static Set<Object> elements(org.eclipse.jface.viewers.ISelectionProvider provider) {
		return elements(provider.getSelection());
	}

	/** The selection as a lead selection (itself when it is one; empty when not structured). */
	public static LeadStructuredSelection toLeadStructuredSelection(ISelection selection) {
		if (selection instanceof LeadStructuredSelection) return (LeadStructuredSelection) selection;
		return selection instanceof IStructuredSelection ? new LeadStructuredSelection((IStructuredSelection) selection) : LeadStructuredSelection.EMPTY_SELECTION;
	}

	/** The selection's elements with the first one of the type as lead element (the first element when none is). */
	public static LeadStructuredSelection toLeadStructuredSelection(ISelection selection, Class<?> leadType) {
		Set<Object> elements = elements(selection);
		Object lead = null;
		for (Object e : elements)
			if (leadType.isInstance(e)) {
				lead = e;
				break;
			}
		return new LeadStructuredSelection(elements, lead != null || elements.isEmpty() ? lead : elements.iterator().next());
	}
}
