// Stand-in for the host's journal plug-in, written from the plug-in's calls: its shared logger.
package com.talmetra.cejournal;

import org.corebounce.rcp.Log;

public final class Activator {
	private static final Activator DEFAULT = new Activator();

	public final Log log = Log.get(Activator.class);

	private Activator() {}

	public static Activator getDefault() {
		return DEFAULT;
	}
}
