// Stand-in for the host's 3D library plug-in activator, written from the plug-in's calls: its log.
package org.corebounce.lib3d2;

import org.corebounce.rcp.Log;

public class Activator {
	private static final Activator DEFAULT = new Activator();

	public final Log log = Log.get(this);

	public static Activator getDefault() {
		return DEFAULT;
	}
}
