// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

import java.util.EnumMap;
import java.util.Map;

/** Flags of a field or table column, each optionally with a value (e.g. DIGITS 2, BUTTON handler class). */
public class Flags {
	public enum Flag {
		HIDDEN, VISIBLE_OPTION, GUI_READONLY, BUTTON, LINK, TOOLTIP, WS_FILE, WS_DIRECTORY, FIXED_LIST, ROW_ADAPTER, NO_ROW_EDIT,
		NO_HEADER, DIGITS, FLOAT, POINT, POINT2D, POINT3D, REMOVE_PREFIX, NULL_AS_QESTIONMARK, GROUP_STYLE
	}

	/** How a group of fields is shown (the value of GROUP_STYLE): a shelf, open or closed. */
	public enum Style {
		PSHELF, PSHELF_OPEN
	}

	private final Map<Flag, Object> flags = new EnumMap<>(Flag.class);

	/** Flags given in order; any other item is the value of the flag that follows it. */
	public Flags(Object... items) {
		Object value = null;
		for (Object item : items) {
			if (item instanceof Flag[]) {
				for (Flag f : (Flag[]) item)
					set(f);
			} else if (item instanceof Flag) {
				set((Flag) item, value);
				value = null;
			} else {
				value = item;
			}
		}
	}

	public boolean contains(Flag flag) {
		return flags.containsKey(flag);
	}

	public Object get(Flag flag) {
		return flags.get(flag);
	}

	public Flags set(Flag flag) {
		if (!flags.containsKey(flag))
			flags.put(flag, null);
		return this;
	}

	public Flags set(Flag flag, Object value) {
		flags.put(flag, value);
		return this;
	}

	public Flags remove(Flag flag) {
		flags.remove(flag);
		return this;
	}

	@Override
	public String toString() {
		return flags.toString();
	}
}
