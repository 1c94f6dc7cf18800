// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

import java.util.Map;

/** Keeps field values of adaptable objects by class and key (e.g. a scene keeps its presets). */
public interface IAdaptableObjectStore {
	/** The keys stored for the class, in storing order. */
	String[] getAOSKeys(Class<?> type);

	/** The stored field values, null when none are stored under the key. */
	Map<String, Object> getAOS(Class<?> type, String key);

	void putAOS(Class<?> type, String key, Map<String, Object> values);

	void removeAOS(Class<?> type, String key);
}
