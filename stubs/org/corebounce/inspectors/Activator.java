// Stand-in for the host framework's inspector plug-in activator, written from the plug-in's calls: its id and log.
package org.corebounce.inspectors;

import org.corebounce.rcp.Log;

public class Activator {
	public static final String ID = "org.corebounce.inspectors";

	private static final Activator DEFAULT = new Activator();

	public final Log log = Log.get(this);

	public static Activator getDefault() {
		return DEFAULT;
	}
}
