// Stand-in for the host's rule language, written from the plug-in's calls.
package com.talmetra.lang.cga;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** State shared by all rule runs of a scene (e.g. cached lookups), by key. */
public final class CGAGlobalBuildState {
	private static final CGAGlobalBuildState DEFAULT = new CGAGlobalBuildState();

	private final Map<Object, Object> state = new ConcurrentHashMap<>();

	public static CGAGlobalBuildState getDefault() {
		return DEFAULT;
	}

	public void clear() {
		state.clear();
	}
}
