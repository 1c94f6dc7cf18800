// Stand-in for the host renderer's view flags, written from the plug-in's calls: named on/off switches of what
// a context shows; each context has one check action per flag.
package org.corebounce.lib3d2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.corebounce.lib3d2.ui.ViewFlagAction;

public abstract class C3DViewFlag {
	private static final Map<String, String> GROUPS = new LinkedHashMap<>();
	private static final Map<C3DContext, Map<String, ViewFlagAction>> ACTIONS = new WeakHashMap<>();

	/** Whether object is shown or hidden by this flag. */
	public abstract boolean isDependent(IC3DObject object);

	/** Makes a flag id known, in a toolbar / menu group. */
	public static synchronized void register(String id, String group) {
		GROUPS.put(id, group);
	}

	public static synchronized java.util.Set<String> getViewFlagIds() {
		return new java.util.LinkedHashSet<>(GROUPS.keySet());
	}

	/** The check action of flag id in context; an id not seen before is registered in the default group. */
	public static synchronized ViewFlagAction getViewFlagAction(C3DContext context, String id) {
		GROUPS.putIfAbsent(id, "default");
		return ACTIONS.computeIfAbsent(context, c -> new LinkedHashMap<>()).computeIfAbsent(id, i -> new ViewFlagAction(context, i, GROUPS.get(i)));
	}
}
