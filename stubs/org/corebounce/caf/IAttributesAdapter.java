// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

import org.eclipse.jface.viewers.Viewer;

/** Gives searches the attributes of the objects they look at. */
public interface IAttributesAdapter {
	/** Whether an element is matched against the expression (PERFORM_MATCH) or decided at once. */
	enum Continuation {
		TRUE, FALSE, PERFORM_MATCH
	}

	Continuation preSelect(Viewer viewer, MatchExpression expr, Object element);

	boolean hasAttributes(Object object);

	/** The attributes a matcher without an attribute name searches. */
	String[] getDefaultAttributes();

	Object getAttributeValue(Object object, String attributeName);
}
