// Stand-in for the host's collections, written from the plug-in's calls.
package org.corebounce.collections;

import java.util.Collection;

public final class CollectionUtilities {
	private CollectionUtilities() {}

	/** Adds every element of the array; a null array adds nothing. */
	public static <T> boolean addAll(Collection<? super T> c, T[] elements) {
		boolean changed = false;
		if (elements != null) for (T e : elements) changed |= c.add(e);
		return changed;
	}

	public static <T> boolean removeAll(Collection<? super T> c, T[] elements) {
		boolean changed = false;
		if (elements != null) for (T e : elements) changed |= c.remove(e);
		return changed;
	}

	/** Adds the element unless the collection already holds it. */
	public static <T> boolean addIfUnique(Collection<? super T> c, T element) {
		return !c.contains(element) && c.add(element);
	}

	/** Adds every element of the iterable. */
	public static <T> boolean addAll(Collection<? super T> c, Iterable<? extends T> elements) {
		boolean changed = false;
		for (T e : elements) changed |= c.add(e);
		return changed;
	}

	/** Removes every element of the collection. */
	public static boolean removeAll(Collection<?> c, Collection<?> elements) {
		return c.removeAll(elements);
	}
}
