// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The objects an inspector section shows, all of the section's type, with a lead object (the first unless set).
 * Listeners are told of objects added, removed or changed, if they listen for one of the objects' types.
 */
public class InspectorInput<T> {
	private final Class<T> type;
	private final List<T> objects = new ArrayList<>();
	private T lead;
	private final Map<IMultiObjectListener<T>, Set<Class<?>>> listeners = new LinkedHashMap<>();

	public InspectorInput(Class<T> type, Collection<? extends T> objects, T lead) {
		this.type = type;
		this.objects.addAll(objects);
		this.lead = lead != null && this.objects.contains(lead) ? lead : null;
	}

	/** The input for one selected object (of its own class). */
	@SuppressWarnings("unchecked")
	public static <T> InspectorInput<T> createInput(T object) {
		return new InspectorInput<>((Class<T>) object.getClass(), Collections.singletonList(object), object);
	}

	public Class<T> getType() {
		return type;
	}

	/** The lead object, else the first; null when empty. */
	public T getObject() {
		return lead != null ? lead : objects.isEmpty() ? null : objects.get(0);
	}

	/** The objects of the input (for the given row or key: this input holds one set of objects for all keys). */
	@SuppressWarnings("unchecked")
	public T[] getObjects(Object key) {
		// an input of any objects (the inspector's own) gives an array of a type all the objects share
		return objects.toArray((T[]) Array.newInstance(type == Object.class && !objects.isEmpty() ? sharedType() : type, objects.size()));
	}

	/** The first class or interface, nearest the first object's class first, that every object is an instance of. */
	private Class<?> sharedType() {
		java.util.Deque<Class<?>> queue = new java.util.ArrayDeque<>(List.of(objects.get(0).getClass()));
		while (!queue.isEmpty()) {
			Class<?> c = queue.poll();
			if (objects.stream().allMatch(c::isInstance))
				return c;
			if (c.getSuperclass() != null && c.getSuperclass() != Object.class)
				queue.add(c.getSuperclass());
			queue.addAll(List.of(c.getInterfaces()));
		}
		return Object.class;
	}

	public T getLeadOrFirstElement(Object key) {
		return getObject();
	}

	public List<T> getObjectList() {
		return Collections.unmodifiableList(objects);
	}

	public boolean isEmpty() {
		return objects.isEmpty();
	}

	public int size() {
		return objects.size();
	}

	public boolean isSingleObject() {
		return objects.size() == 1;
	}

	public void addMultiObjectListener(IMultiObjectListener<T> listener, Set<? extends Class<?>> types) {
		listeners.put(listener, new java.util.HashSet<>(types));
	}

	public void removeMultiObjectListener(IMultiObjectListener<T> listener) {
		listeners.remove(listener);
	}

	private List<IMultiObjectListener<T>> listenersFor(Collection<? extends T> changed) {
		List<IMultiObjectListener<T>> result = new ArrayList<>();
		for (Map.Entry<IMultiObjectListener<T>, Set<Class<?>>> e : listeners.entrySet()) {
			for (T o : changed) {
				if (e.getValue().stream().anyMatch(c -> c.isInstance(o))) {
					result.add(e.getKey());
					break;
				}
			}
		}
		return result;
	}

	/** Makes the input hold these objects (lead first unless null), telling listeners what left and joined. */
	public void update(Collection<? extends T> newObjects, T newLead) {
		List<T> removed = new ArrayList<>(objects);
		removed.removeAll(newObjects);
		List<T> added = new ArrayList<>(newObjects);
		added.removeAll(objects);
		objects.clear();
		objects.addAll(newObjects);
		lead = newLead != null && objects.contains(newLead) ? newLead : null;
		if (!removed.isEmpty())
			for (IMultiObjectListener<T> l : listenersFor(removed))
				l.objectsRemoved(this, removed);
		if (!added.isEmpty())
			for (IMultiObjectListener<T> l : listenersFor(added))
				l.objectsAdded(this, added);
	}

	/** Tells listeners that all objects of the input joined it (after the section was built). */
	public void fireObjectsAdded() {
		List<T> all = new ArrayList<>(objects);
		if (!all.isEmpty())
			for (IMultiObjectListener<T> l : listenersFor(all))
				l.objectsAdded(this, all);
	}

	/** Tells listeners that the inspected objects changed. */
	public void fireObjectsChanged() {
		for (IMultiObjectListener<T> l : listenersFor(objects))
			l.objectsChanged(this);
	}

	/** Listens for every object of the input's type. */
	public void addMultiObjectListener(IMultiObjectListener<T> listener) {
		addMultiObjectListener(listener, java.util.Collections.singleton(type));
	}
}
