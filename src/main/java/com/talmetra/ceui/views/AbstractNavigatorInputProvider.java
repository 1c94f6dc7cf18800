/*
 * Gives navigator input providers shared defaults: a listener registry, no expanded-element state,
 * no overlay, and an activation that always succeeds. Subclasses call the protected notify methods
 * to tell each registered listener that the whole input or one item has changed.
 */
package com.talmetra.ceui.views;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IMemento;

public abstract class AbstractNavigatorInputProvider implements INavigatorInputProvider {
	private ListenerList<INavigatorInputProviderListener> listeners = new ListenerList<>();

	@Override
	public void addListener(INavigatorInputProviderListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(INavigatorInputProviderListener listener) {
		listeners.remove(listener);
	}

	@Override
	public Object[] restoreExpandedElements(IMemento memento) {
		return null;
	}

	@Override
	public void storeExpandedElements(IMemento memento, Object[] elements) {
	}

	protected void notifyListeners() {
		listeners.forEach(listener -> listener.inputChanged());
	}

	protected void notifyItemChanged(Object item) {
		listeners.forEach(listener -> listener.itemChanged(item));
	}

	@Override
	public boolean createOverlay(Composite input) {
		return false; // no overlay
	}

	@Override
	public boolean activate() {
		return true;
	}
}
