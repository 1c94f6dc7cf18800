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

	/** Stores the value so that contains(key) holds even for a value equal to the int default (0). */
	public static org.eclipse.swt.graphics.RGB getRGB(IPreferenceStore store, String key) {
		return org.eclipse.jface.preference.PreferenceConverter.getColor(store, key);
	}

	public static void setDefault(IPreferenceStore store, String key, org.eclipse.swt.graphics.RGB value) {
		org.eclipse.jface.preference.PreferenceConverter.setDefault(store, key, value);
	}

	public static void set(IPreferenceStore store, String key, int value) {
		store.setValue(key, Integer.toString(value));
	}

	/** Stores the value so that contains(key) holds even for false (the boolean default). */
	public static void set(IPreferenceStore store, String key, boolean value) {
		store.setValue(key, Boolean.toString(value));
	}

	/** The stored value, or defaultValue when the store has none for the key. */
	public static boolean getBoolean(IPreferenceStore store, String key, boolean defaultValue) {
		return store.contains(key) ? store.getBoolean(key) : defaultValue;
	}

	/** The extension point where plug-ins contribute their preference resetters (elements with a "class"). */
	public static final String RESETTERS_POINT = "org.corebounce.ui.preferenceResetters";

	/** Runs every contributed preference resetter; a failing one is logged and skipped. */
	public static void resetAllPreferences() {
		org.eclipse.core.runtime.IExtensionRegistry registry = org.eclipse.core.runtime.RegistryFactory.getRegistry();
		if (registry == null) {
			return;
		}
		for (org.eclipse.core.runtime.IConfigurationElement element : registry.getConfigurationElementsFor(RESETTERS_POINT)) {
			try {
				((IPreferenceResetter) element.createExecutableExtension("class")).resetPreferences();
			} catch (org.eclipse.core.runtime.CoreException | RuntimeException e) {
				org.corebounce.rcp.Log.get(PreferencesUtilities.class).warning("Preference resetter failed: " + element.getAttribute("class"), e);
			}
		}
	}
}
