// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

@SuppressWarnings("serial")
public abstract class LongAdapter extends AbstractAdapter<Long> {
	@Override
	protected Long convert(Object value) {
		if (value == null || value instanceof Long)
			return (Long) value;
		if (value instanceof Number)
			return ((Number) value).longValue();
		return Long.valueOf(value.toString().trim());
	}
}
