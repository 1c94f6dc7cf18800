// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

@SuppressWarnings("serial")
public abstract class StringAdapter extends AbstractAdapter<String> {
	@Override
	protected String convert(Object value) {
		return value == null ? null : value.toString();
	}
}
