// Stand-in for the host's export framework, written from the plug-in's calls.
package com.talmetra.ceexport;

import java.util.Map;

import org.corebounce.adapters.IStorableAdaptableObject;

/** A list of named presets of an object's settings, one of them selected, that can be applied to the object. */
public interface IPresetButtons {
	void add(IStorableAdaptableObject object, boolean removable);

	/** Adds a preset with extra values (user data) beside the object's fields. */
	void add(IStorableAdaptableObject object, Map<String, Object> map, boolean removable);

	/** The object presets are taken from and applied to. */
	void setCurrentAttributes(IStorableAdaptableObject object);

	void setCurrentAttributes(IStorableAdaptableObject object, Map<String, Object> map);

	/** Sets the selected preset's values on the current object. */
	void applyPreset();

	void setSelection(int index);

	/** The selected preset's index, -1 for none. */
	int getSelection();
}
