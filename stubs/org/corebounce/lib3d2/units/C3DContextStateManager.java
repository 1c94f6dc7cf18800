// Stand-in for the host renderer's units, written from the plug-in's calls.
package org.corebounce.lib3d2.units;

import java.util.Map;
import java.util.WeakHashMap;

import org.corebounce.lib3d2.C3DContext;

/** Cached and transient render states per 3D context (the stand-in keeps them as plain objects by key). */
public final class C3DContextStateManager {
	private static final Map<C3DContext, Map<Object, Object>> STATES = new WeakHashMap<>();

	private C3DContextStateManager() {
	}

	public static synchronized void disposeStatesForAllContexts() {
		STATES.clear();
	}
}
