// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

@SuppressWarnings("serial")
public abstract class IntegerAdapter extends AbstractAdapter<Integer> {
	@Override
	protected Integer convert(Object value) {
		if (value == null || value instanceof Integer)
			return (Integer) value;
		if (value instanceof Number)
			return ((Number) value).intValue();
		return Integer.valueOf(value.toString().trim());
	}
}
