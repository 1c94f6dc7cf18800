// Stand-in for the host's UI helpers, written from the plug-in's calls: a structured selection with a lead element.
package org.corebounce.ui;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

/** The elements in order without repeats; the lead element is the first one unless given. */
public class LeadStructuredSelection extends StructuredSelection {
	public static final LeadStructuredSelection EMPTY_SELECTION = new LeadStructuredSelection(new Object[0]);

	private final Object lead;

	public LeadStructuredSelection(Collection<?> elements) {
		this(elements.toArray());
	}

	public LeadStructuredSelection(Object[] elements) {
		this(unique(Arrays.asList(elements)), elements.length > 0 ? elements[0] : null);
	}

	public LeadStructuredSelection(IStructuredSelection selection) {
		this(unique(selection == null ? List.of() : selection.toList()),
				selection instanceof LeadStructuredSelection ? ((LeadStructuredSelection) selection).lead
						: selection == null ? null : selection.getFirstElement());
	}

	/** The elements with the given lead element. */
	public LeadStructuredSelection(Collection<?> elements, Object lead) {
		this(unique(new ArrayList<>(elements)), lead);
	}

	private LeadStructuredSelection(List<?> elements, Object lead) {
		super(elements);
		this.lead = lead;
	}

	private static List<?> unique(List<?> elements) {
		return new ArrayList<>(new LinkedHashSet<>(elements));
	}

	public boolean hasLeadElement() {
		return lead != null;
	}

	public Object getLeadElement() {
		return lead;
	}
}
