// Stand-in for the host framework's preference helpers, written from the plug-in's calls.
package org.corebounce.ui.preferences;

/** Puts back the defaults of the preferences it owns. */
public interface IPreferenceResetter {
	void resetPreferences();
}
