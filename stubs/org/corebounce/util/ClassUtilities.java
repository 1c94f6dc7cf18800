// Stand-in for the host framework's class helper, written from the plug-in's calls.
package org.corebounce.util;

import java.lang.reflect.Method;

public final class ClassUtilities {
	private ClassUtilities() {}

	public static final Class<Boolean> CLS_Boolean = Boolean.class;
	public static final Class<Double> CLS_Double = Double.class;
	public static final Class<Long> CLS_Long = Long.class;
	public static final Class<String> CLS_String = String.class;
	@SuppressWarnings("rawtypes")
	public static final Class<Enum> CLS_Enum = Enum.class;
	public static final Class<double[]> CLS_doubleA = double[].class;
	public static final Object[] EMPTY_ObjectA = new Object[0];

	/** The declared method of the class (or a superclass) with these parameter types, made accessible; null if none. */
	public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, parameterTypes);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return null;
	}

	public static ClassLoader getGlobalClassloader() {
		return ClassUtilities.class.getClassLoader();
	}

	public static int identityHashCode(Object o) {
		return System.identityHashCode(o);
	}

	public static boolean isBoolean(Class<?> cls) {
		return cls == Boolean.class || cls == boolean.class;
	}

	public static boolean isFloat(Class<?> cls) {
		return cls == Double.class || cls == double.class || cls == Float.class || cls == float.class;
	}
}
