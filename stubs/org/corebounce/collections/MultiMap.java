// Stand-in for the host's collections, written from the plug-in's calls.
package org.corebounce.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map from a key to the list of values put under it, in the order put. */
public class MultiMap<K, V> {
	private final Map<K, List<V>> map = new LinkedHashMap<>();

	public void put(K key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/** The values of the key, null when none were put. */
	public List<V> get(K key) {
		return map.get(key);
	}
}
