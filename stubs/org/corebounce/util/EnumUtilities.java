// Stand-in for the host framework's enum helpers, written from the plug-in's calls.
package org.corebounce.util;

public final class EnumUtilities {
	private EnumUtilities() {}

	/** The constant names of the enum, in declaration order. */
	public static String[] toStringArray(Class<? extends Enum<?>> type) {
		Enum<?>[] constants = type.getEnumConstants();
		String[] names = new String[constants.length];
		for (int i = 0; i < constants.length; i++)
			names[i] = constants[i].name();
		return names;
	}
}
