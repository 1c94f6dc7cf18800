// Stand-in for the host's collections, written from the plug-in's calls: a growable list of ints.
package org.corebounce.collections;

import java.util.Arrays;

public class IntList {
	private int[] values = new int[8];
	private int size;

	public void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public int get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException(index + " of " + size);
		}
		return values[index];
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/** The values as an array. */
	public int[] toSimpleArray() {
		return Arrays.copyOf(values, size);
	}

	public void clear() {
		size = 0;
	}
}
