// Stand-in for the host framework's preference helpers, written from the plug-in's calls.
package org.corebounce.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;

public final class PreferencesUtilities {
	private PreferencesUtilities() {}

	/** The stored value, or the default when the key was never set. */
	public static int getInt(IPreferenceStore store, String key, int defaultValue) {
		return store.contains(key) ? store.getInt(key) : defaultValue;
	}

	/** The stored value, or the store's default when the key was never set. */
	public static boolean getBoolean(IPreferenceStore store, String key) {
		return store.getBoolean(key);
	}

	/** The stored value ("" when never set). */
	public static String getString(IPreferenceStore store, String key) {
		return store.getString(key);
	}

	public static void set(IPreferenceStore store, String key, int value) {
		store.setValue(key, value);
	}

	public static void set(IPreferenceStore store, String key, boolean value) {
		store.setValue(key, value);
	}

	/** The stored value, or defaultValue when the store has none for the key. */
	public static boolean getBoolean(IPreferenceStore store, String key, boolean defaultValue) {
		return store.contains(key) ? store.getBoolean(key) : defaultValue;
	}
}
