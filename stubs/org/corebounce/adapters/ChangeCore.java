// Stand-in for the host's change-notification framework, written from the plug-in's calls.
package org.corebounce.adapters;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Display;

/**
 * Hands changes of a root object (e.g. a scene) on to the inserted units. A change is passed to
 * addChange at once; commitChanges follows when the core is flushed: on the next display cycle if
 * called on the display thread, else right away.
 */
public class ChangeCore<T> {
	public enum Change {
		ADDED, PRE_DELETE, TRANSFORMED, PROPERTY_CHANGED
	}

	public static final EnumSet<Change> ANY_CHANGE = EnumSet.allOf(Change.class);
	public static final EnumSet<Change> PROPERTY_CHANGED = EnumSet.of(Change.PROPERTY_CHANGED);

	private static final List<WeakReference<ChangeCore<?>>> CORES = new ArrayList<>();

	private final T root;
	private final Map<IChangeUnit<T>, EnumSet<Change>> units = new LinkedHashMap<>();
	private final Set<IChangeUnit<T>> pending = new LinkedHashSet<>();
	private boolean flushScheduled;

	public ChangeCore(T root) {
		this.root = root;
		synchronized (CORES) {
			CORES.removeIf(r -> r.get() == null);
			CORES.add(new WeakReference<>(this));
		}
	}

	public synchronized void insert(IChangeUnit<T> unit, EnumSet<Change> changes) {
		units.put(unit, EnumSet.copyOf(changes));
	}

	public synchronized void remove(IChangeUnit<T> unit) {
		units.remove(unit);
		pending.remove(unit);
	}

	public void change(Change change, Object node, Object elements) {
		Collection<?> children = elements instanceof Collection ? (Collection<?>) elements
				: elements == null ? Collections.emptyList() : Collections.singletonList(elements);
		List<IChangeUnit<T>> receivers = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<IChangeUnit<T>, EnumSet<Change>> e : units.entrySet()) {
				if (e.getValue().contains(change)) {
					receivers.add(e.getKey());
				}
			}
		}
		for (IChangeUnit<T> unit : receivers) {
			if (unit.addChange(change, root, node, children)) {
				synchronized (this) {
					pending.add(unit);
				}
			}
		}
		scheduleFlush();
	}

	private void scheduleFlush() {
		Display display = Display.getCurrent();
		if (display == null) {
			flush();
			return;
		}
		synchronized (this) {
			if (flushScheduled) {
				return;
			}
			flushScheduled = true;
		}
		display.asyncExec(this::flush);
	}

	public void flush() {
		List<IChangeUnit<T>> toCommit;
		synchronized (this) {
			flushScheduled = false;
			toCommit = new ArrayList<>(pending);
			pending.clear();
		}
		for (IChangeUnit<T> unit : toCommit) {
			unit.commitChanges();
		}
	}

	public static void flushAllCores() {
		List<ChangeCore<?>> cores = new ArrayList<>();
		synchronized (CORES) {
			for (WeakReference<ChangeCore<?>> r : CORES) {
				if (r.get() != null) {
					cores.add(r.get());
				}
			}
		}
		for (ChangeCore<?> core : cores) {
			core.flush();
		}
	}
}
