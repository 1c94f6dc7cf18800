// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.viewers.Viewer;

/** Attributes of adaptable objects: the names of the fields of the given content types, read through their field infos. */
public class AttributesAdapter implements IAttributesAdapter, Serializable {
	private static final long serialVersionUID = 1L;

	/** The attribute list meaning "the object's label". */
	public static final String[] LABEL_ATTR = { "Label" };

	protected String[] attributes;

	public AttributesAdapter(IAdaptableObject[] contentTypes) {
		Set<String> names = new LinkedHashSet<>();
		for (IAdaptableObject type : contentTypes)
			for (FieldInfo info : type.getFieldInfos())
				names.add(info.getField());
		attributes = names.isEmpty() ? LABEL_ATTR : names.toArray(new String[0]);
	}

	@Override
	public Continuation preSelect(Viewer viewer, MatchExpression expr, Object element) {
		return Continuation.PERFORM_MATCH;
	}

	@Override
	public boolean hasAttributes(Object object) {
		return object instanceof IAdaptableObject;
	}

	@Override
	public String[] getDefaultAttributes() {
		return attributes;
	}

	@Override
	public Object getAttributeValue(Object object, String attributeName) {
		if (!(object instanceof IAdaptableObject))
			return null;
		if (attributes == LABEL_ATTR)
			return ((IAdaptableObject) object).getLabel();
		FieldInfo info = ((IAdaptableObject) object).getFieldInfo(attributeName);
		return info == null ? null : info.get();
	}
}
