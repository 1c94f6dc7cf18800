// Stand-in for the host's collection helpers, written from the plug-in's calls: iterates several collections one after another.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItIt<T, L extends Iterable<? extends T>> implements Iterable<T> {
	private final List<Iterable<? extends T>> parts = new ArrayList<>();

	@SafeVarargs
	public ItIt(Iterable<? extends T>... parts) {
		for (Iterable<? extends T> p : parts)
			if (p != null) this.parts.add(p);
	}

	@Override
	public Iterator<T> iterator() {
		List<T> all = new ArrayList<>();
		for (Iterable<? extends T> p : parts) for (T t : p) all.add(t);
		return all.iterator();
	}
}
