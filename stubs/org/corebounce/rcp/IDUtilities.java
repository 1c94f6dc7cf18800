// Stand-in for the host framework's id helper, written from the plug-in's calls.
package org.corebounce.rcp;

import org.osgi.framework.BundleActivator;

public final class IDUtilities {
	private IDUtilities() {}

	/** A plug-in's activator gives its bundle id (its package), any other class its own name. */
	public static String id(Class<?> cls) {
		return BundleActivator.class.isAssignableFrom(cls) ? cls.getPackageName() : cls.getName();
	}
}
