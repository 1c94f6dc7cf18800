// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.LinkedHashMap;
import java.util.Map;

/** The options a generation runs with: its mode and key/value pairs given as alternating keys and values. */
public class EncoderOptionsList {
	private final IDerivable.Generate mode;
	private final Map<String, Object> options = new LinkedHashMap<>();

	public EncoderOptionsList(IDerivable.Generate mode, Object[] keyValues) {
		this.mode = mode;
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			options.put((String) keyValues[i], keyValues[i + 1]);
	}

	public IDerivable.Generate getMode() { return mode; }
	public Object get(String key) { return options.get(key); }
	public int size() { return options.size(); }
}
