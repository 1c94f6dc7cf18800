// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.UUID;

/** An attribute row whose value comes from a source (rule, user, object, shape or layer). */
public interface IAttributeSourceRow extends IAttributesRow<IAttributeSourceProvider> {
	String getNameWithPrefix();

	void setSourceAndValue(IAttributeSourceProvider object, UUID source, Object value);

	/** The name local edits know the attribute by (the prefixed name, with the style). */
	default String getNameWithStyle() {
		return getNameWithPrefix();
	}

	/** Sets the value (as the user's own) for the object. */
	void setValue(IAttributeSourceProvider object, Object value);

	/** True when every object has the value. */
	default boolean allValuesAreEqualTo(IAttributeSourceProvider[] objects, Object value) {
		for (IAttributeSourceProvider o : objects)
			if (!java.util.Objects.deepEquals(getValue(o), value))
				return false;
		return true;
	}

	/** The row's text color in the column: the list's foreground unless a row tells its source by color. */
	default org.eclipse.swt.graphics.Color getForeground(int column) {
		return org.eclipse.swt.widgets.Display.getDefault().getSystemColor(org.eclipse.swt.SWT.COLOR_LIST_FOREGROUND);
	}

	/** The attribute's description (e.g. from its annotation), or null. */
	default String getDescription() {
		return null;
	}

	/** The name of a value source as shown after a value, e.g. "Rule". */
	String getSourceLabel(com.talmetra.cemodel.CEModel model, UUID source);

	/** The names of all the sources a value can come from in the scene. */
	java.util.List<String> getSourceLabels(com.talmetra.cemodel.CEModel model);

	/** The label of the entry that sets the attribute back to its default source. */
	String getDefaultValueLabel();
}
