// Stand-in for the host's adapter framework, written from the plug-in's calls: a field holding a constant of an
// enum class, set from the constant or its name.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

@SuppressWarnings("serial")
public abstract class EnumAdapter extends AbstractAdapter<Object> {
	private final Class<?> enumClass;

	public EnumAdapter(Class<?> enumClass) {
		this.enumClass = enumClass.isEnum() ? enumClass : enumClass.getSuperclass();
	}

	/** The names of the constants, in declaration order. */
	public String[] stringValues() {
		final Object[] constants = enumClass.getEnumConstants();
		final String[] names = new String[constants.length];
		for (int i = 0; i < constants.length; i++)
			names[i] = ((Enum<?>) constants[i]).name();
		return names;
	}

	@Override
	protected Object convert(Object value) {
		if (value == null || enumClass.isInstance(value))
			return value;
		for (Object c : enumClass.getEnumConstants())
			if (((Enum<?>) c).name().equals(value.toString().trim()))
				return c;
		throw new IllegalArgumentException("not a constant of " + enumClass.getSimpleName() + ": " + value);
	}
}
