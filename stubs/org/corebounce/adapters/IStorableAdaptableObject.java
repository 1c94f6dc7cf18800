// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

import org.corebounce.caf.IAdaptableObject;

/** An adaptable object whose field values can be stored under a key (a named preset) and loaded again. */
public interface IStorableAdaptableObject extends IAdaptableObject {
	String getKey();

	void setKey(String key);

	/** The name shown for the preset. */
	String getPresetLabel();

	/** A new object of the same class with the same field values. */
	IStorableAdaptableObject copy();
}
