// Stand-in for the host's collections, written from the plug-in's calls: a growable list of floats.
package org.corebounce.collections;

import java.util.Arrays;

public class FloatList {
	private float[] data = new float[16];
	private int size;

	public void add(float f) {
		if (size == data.length) data = Arrays.copyOf(data, size * 2);
		data[size++] = f;
	}

	public void addAll(float[] fs) {
		for (float f : fs) add(f);
	}

	public int getSize() { return size; }
	public boolean isEmpty() { return size == 0; }
	public float get(int i) { return data[i]; }

	/** The backing array (valid up to getSize()). */
	public Object _getArray() { return data; }
}
