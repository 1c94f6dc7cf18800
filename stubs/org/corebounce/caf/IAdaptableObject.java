// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

/** An object whose named fields can be shown and edited through adapters. */
public interface IAdaptableObject {
	FieldInfo[] getFieldInfos();

	/** The field of that name, or null. */
	FieldInfo getFieldInfo(String field);

	default String getLabel() {
		FieldInfo name = getFieldInfo("Name");
		return name == null ? toString() : String.valueOf(name.get());
	}

	/** The adapter of the object's label (its "Name" field), or null. */
	@SuppressWarnings("unchecked")
	default AbstractAdapter<String> getLabelAdapter() {
		FieldInfo name = getFieldInfo("Name");
		return name == null ? null : (AbstractAdapter<String>) name.getAdapter();
	}
}
