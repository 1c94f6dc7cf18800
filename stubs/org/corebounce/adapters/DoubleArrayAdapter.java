// Stand-in for the host's adapter framework, written from the plug-in's calls: a field holding a point (array of
// doubles), set from an array or text such as "1, 2, 3".
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

@SuppressWarnings("serial")
public abstract class DoubleArrayAdapter extends AbstractAdapter<double[]> {
	@Override
	protected double[] convert(Object value) {
		if (value == null || value instanceof double[])
			return (double[]) value;
		final String[] parts = value.toString().replaceAll("[\\[\\]()]", "").trim().split("\\s*[,;\\s]\\s*");
		final double[] result = new double[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = Double.parseDouble(parts[i]);
		return result;
	}

	/** The point as text, e.g. "1.0, 2.0, 3.0". */
	@Override
	public String toText() {
		final double[] value = get();
		return value == null ? "" : java.util.Arrays.toString(value).replaceAll("[\\[\\]]", "");
	}
}
