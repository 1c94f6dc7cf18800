// Stand-in for the host renderer's named preference sets, written from the plug-in's calls: one set of viewport
// settings per name (e.g. one per kind of preview view), kept for the session.
package org.corebounce.lib3d2.preferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class C3DJavaPreferences extends C3DDefaultPreferences {
	private static final Map<String, C3DJavaPreferences> SETS = new ConcurrentHashMap<>();

	private C3DJavaPreferences(String name) {
		super(name);
	}

	/** The set of that name, made on first use. */
	public static C3DJavaPreferences get(String name) {
		return SETS.computeIfAbsent(name, C3DJavaPreferences::new);
	}
}
