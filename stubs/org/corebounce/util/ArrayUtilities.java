// Stand-in for the host's utilities, written from the plug-in's calls.
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.Arrays;

public final class ArrayUtilities {
	private ArrayUtilities() {}

	/** The element at the index of an array of any component type (boxed). */
	/** Whether array holds element (by equals). */
	public static <T> boolean contains(T[] array, T element) {
		for (T t : array) if (java.util.Objects.equals(t, element)) return true;
		return false;
	}

	public static Object get(Object array, int index) {
		return Array.get(array, index);
	}

	public static Object[] dropFirst(int count, Object[] array) {
		return Arrays.copyOfRange(array, Math.min(count, array.length), array.length);
	}

	public static String[] toStringArray(Object[] array) {
		String[] result = new String[array.length];
		for (int i = 0; i < array.length; i++)
			result[i] = array[i] == null ? null : array[i].toString();
		return result;
	}

	/** A copy of the array (same component type) with the element added at the end. */
	public static <T> T[] append(T[] array, T element) {
		T[] result = java.util.Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	/** A copy of the array with the element inserted at the index. */
	public static <T> T[] insert(T[] array, T element, int index) {
		T[] result = Arrays.copyOf(array, array.length + 1);
		System.arraycopy(array, index, result, index + 1, array.length - index);
		result[index] = element;
		return result;
	}

	/** A copy of the array without the element at the index. */
	public static <T> T[] remove(T[] array, int index) {
		T[] result = Arrays.copyOf(array, array.length - 1);
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}

	public static int[] remove(int[] array, int index) {
		int[] result = Arrays.copyOf(array, array.length - 1);
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}

	/** The elements of a followed by those of b, in an array of a's type. */
	public static <T> T[] cat(T[] a, T[] b) {
		final T[] result = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static void set(Object array, int index, Object value) {
		java.lang.reflect.Array.set(array, index, value);
	}

	/** Whether an element of the array equals the value. */
	public static boolean containsEquals(Object[] array, Object value) {
		for (Object o : array)
			if (java.util.Objects.equals(o, value)) return true;
		return false;
	}
}
