// Stand-in for the host's collections, written from the plug-in's calls: values kept under float keys in key order,
// several values per key.
package org.corebounce.collections;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SortedFloatMultiMap<V> {
	/** One key-value pair. */
	public static final class Entry<V> {
		public final float key;
		public final V value;

		Entry(float key, V value) {
			this.key = key;
			this.value = value;
		}
	}

	private final TreeMap<Float, List<V>> map = new TreeMap<>();

	public void put(float key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/** All pairs in key order. */
	public List<Entry<V>> entrySet() {
		List<Entry<V>> result = new ArrayList<>();
		for (Map.Entry<Float, List<V>> e : map.entrySet())
			for (V v : e.getValue()) result.add(new Entry<>(e.getKey(), v));
		return result;
	}

	/** The smallest key >= key, or NaN when there is none. */
	public float getEqualOrNextKey(float key) {
		Float k = map.ceilingKey(key);
		return k == null ? Float.NaN : k;
	}

	/** The values under key (empty array when none). */
	@SuppressWarnings("unchecked")
	public V[] getAll(float key, Class<V> type) {
		List<V> values = map.get(key);
		if (values == null) return (V[]) Array.newInstance(type, 0);
		return values.toArray((V[]) Array.newInstance(type, values.size()));
	}

	public boolean isEmpty() { return map.isEmpty(); }

	public int size() {
		int n = 0;
		for (List<V> l : map.values()) n += l.size();
		return n;
	}
}
