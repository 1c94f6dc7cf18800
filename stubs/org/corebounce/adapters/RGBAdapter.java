// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;
import org.eclipse.swt.graphics.RGB;

/** A color field; text input is "#rrggbb". */
@SuppressWarnings("serial")
public abstract class RGBAdapter extends AbstractAdapter<RGB> {
	@Override
	protected RGB convert(Object value) {
		if (value == null || value instanceof RGB)
			return (RGB) value;
		String s = value.toString().trim();
		if (!s.matches("#[0-9a-fA-F]{6}"))
			throw new IllegalArgumentException("not a color: " + s);
		int v = Integer.parseInt(s.substring(1), 16);
		return new RGB(v >> 16 & 0xff, v >> 8 & 0xff, v & 0xff);
	}

	@Override
	public String toText() {
		RGB c = get();
		return c == null ? "" : String.format("#%02x%02x%02x", c.red, c.green, c.blue);
	}
}
