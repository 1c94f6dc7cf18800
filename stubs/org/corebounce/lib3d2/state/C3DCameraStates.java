// Stand-in for the host renderer's named camera-state list, written from the plug-in's calls.
package org.corebounce.lib3d2.state;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


public class C3DCameraStates<T extends C3DCameraState> {
	/** The owner whose preferences keep these settings. */
	protected final Object owner;
	private final List<T> states = new CopyOnWriteArrayList<>();

	public C3DCameraStates(Object owner) {
		this.owner = owner;
	}

	public void add(T state) {
		if (!states.contains(state)) states.add(state);
	}

	public void remove(T state) {
		states.remove(state);
	}

	public List<T> getAll() {
		return new ArrayList<>(states);
	}
}
