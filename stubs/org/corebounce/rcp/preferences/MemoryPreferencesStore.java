// Stand-in for the host's RCP helpers, written from the plug-in's calls.
package org.corebounce.rcp.preferences;

import org.eclipse.jface.preference.PreferenceStore;

/** A preference store kept in memory only (saving does nothing, as it has no file). */
public class MemoryPreferencesStore extends PreferenceStore {
	@Override
	public void save() {
	}
}
