// Stand-in for the host framework's per-workspace preference store, written from the plug-in's calls:
// a JFace preference store in the plug-in's state location, saved on every change (in memory when there is none).
package org.corebounce.rcp.preferences;

import java.io.IOException;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.PreferenceStore;

public class WorkspacePreferencesStore extends PreferenceStore {
	private boolean stored;

	public WorkspacePreferencesStore(Plugin plugin, String name) {
		try {
			setFilename(plugin.getStateLocation().append(name + ".prefs").toOSString());
			stored = true;
			load();
		} catch (IOException | RuntimeException e) {
			// not stored yet, or no workspace
		}
		addPropertyChangeListener(e -> {
			try {
				if (stored) save();
			} catch (IOException ex) {
				// kept in memory
			}
		});
	}
}
