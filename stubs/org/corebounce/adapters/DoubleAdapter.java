// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

@SuppressWarnings("serial")
public abstract class DoubleAdapter extends AbstractAdapter<Double> {
	@Override
	protected Double convert(Object value) {
		if (value == null || value instanceof Double)
			return (Double) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return Double.valueOf(value.toString().trim());
	}
}
