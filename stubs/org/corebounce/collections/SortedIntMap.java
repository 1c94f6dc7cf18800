// Stand-in for the host's collections, written from the plug-in's calls: a map from int keys, in key order.
package org.corebounce.collections;

import java.util.TreeMap;

public class SortedIntMap {
	private final TreeMap<Integer, Object> map = new TreeMap<>();

	public Object put(int key, Object value) {
		return map.put(key, value);
	}

	/** The value of the key, null if none. */
	public Object get(int key) {
		return map.get(key);
	}
}
