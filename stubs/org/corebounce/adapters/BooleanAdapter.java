// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

@SuppressWarnings("serial")
public abstract class BooleanAdapter extends AbstractAdapter<Boolean> {
	@Override
	protected Boolean convert(Object value) {
		if (value == null || value instanceof Boolean)
			return (Boolean) value;
		String s = value.toString().trim();
		if (s.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		throw new IllegalArgumentException("not a boolean: " + s);
	}
}
