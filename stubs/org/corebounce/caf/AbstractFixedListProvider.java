// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A fixed list whose items may change; listeners (e.g. a combo showing them) are told by notifyListeners. */
public abstract class AbstractFixedListProvider implements IFixedListProvider {
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(Runnable listener) {
		listeners.remove(listener);
	}

	public void notifyListeners() {
		for (Runnable l : listeners)
			l.run();
	}
}
