// Stand-in for the host's preference helpers, written from the plug-in's calls: the preference store of a plug-in
// (its instance scope; in memory when no platform runs).
package org.corebounce.rcp.preferences;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public final class PluginPreferences {
	private static final Map<Object, IPreferenceStore> STORES = new WeakHashMap<>();

	private PluginPreferences() {}

	public static synchronized IPreferenceStore get(Plugin plugin) {
		return STORES.computeIfAbsent(plugin == null ? PluginPreferences.class : plugin, p -> {
			try {
				if (plugin != null && plugin.getBundle() != null)
					return new ScopedPreferenceStore(org.eclipse.core.runtime.preferences.InstanceScope.INSTANCE, plugin.getBundle().getSymbolicName());
			} catch (RuntimeException e) {
				// no preference service: fall back to memory
			}
			return new PreferenceStore();
		});
	}
}
