// Stand-in for the host's collections, written from the plug-in's calls: a set comparing by identity.
package org.corebounce.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class IdentityHashSet<T> extends AbstractSet<T> {
	private final IdentityHashMap<T, Boolean> map;

	public IdentityHashSet() {
		map = new IdentityHashMap<>();
	}

	public IdentityHashSet(int expected) {
		map = new IdentityHashMap<>(expected);
	}

	public IdentityHashSet(Collection<? extends T> c) {
		this(Math.max(c.size(), 4));
		addAll(c);
	}

	@Override public boolean add(T e) { return map.put(e, Boolean.TRUE) == null; }
	@Override public boolean remove(Object o) { return map.remove(o) != null; }
	@Override public boolean contains(Object o) { return map.containsKey(o); }
	@Override public Iterator<T> iterator() { return map.keySet().iterator(); }
	@Override public int size() { return map.size(); }
	@Override public void clear() { map.clear(); }
}
