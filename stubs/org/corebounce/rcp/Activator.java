// Stand-in for the host framework's own plug-in, written from the plug-in's calls: its shared logger.
package org.corebounce.rcp;

public final class Activator {
	private static final Activator DEFAULT = new Activator();

	public final Log log = Log.get(Activator.class);

	private Activator() {}

	public static Activator getDefault() {
		return DEFAULT;
	}
}
