// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The listeners to generations; the generating side fires the events. */
public final class CGAListenerRegistry {
	private static final List<ICGAListener> LISTENERS = new CopyOnWriteArrayList<>();

	private CGAListenerRegistry() {}

	public static void addCGAListener(ICGAListener listener) {
		if (!LISTENERS.contains(listener))
			LISTENERS.add(listener);
	}

	public static void removeCGAListener(ICGAListener listener) {
		LISTENERS.remove(listener);
	}

	public static void fireDisposed(Collection<DerivationContext> contexts) {
		for (ICGAListener l : LISTENERS)
			l.disposed(contexts);
	}

	public static void fireSetReports(Set<DerivationContext> contexts) {
		for (ICGAListener l : LISTENERS)
			l.setReports(contexts);
	}

	/** To be called on the SWT thread. */
	public static void fireDerived(Set<DerivationContext> contexts) {
		for (ICGAListener l : LISTENERS)
			l.derivedOnSWTThread(contexts);
	}
}
