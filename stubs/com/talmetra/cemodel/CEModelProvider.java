// Stand-in for the host's scene model provider, written from the plug-in's calls: holds the current scene.
package com.talmetra.cemodel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CEModelProvider {
	private static final CEModelProvider DEFAULT = new CEModelProvider();

	private final List<ICEActiveCEModelChangeListener> listeners = new CopyOnWriteArrayList<>();
	private CEModel current;

	public static CEModelProvider getDefault() {
		return DEFAULT;
	}

	public CEModel getCurrentModel() {
		return current;
	}

	public boolean hasCurrentModel() {
		return current != null;
	}

	public void setCurrentModel(CEModel model) {
		CEModel old = current;
		current = model;
		if (old != model) {
			for (ICEActiveCEModelChangeListener l : listeners) {
				l.activeModelChanged(old, model);
			}
		}
	}

	public void addActiveCEModelChangedListener(ICEActiveCEModelChangeListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeActiveCEModelChangedListener(ICEActiveCEModelChangeListener listener) {
		listeners.remove(listener);
	}
}
