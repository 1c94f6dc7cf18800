// Stand-in for the host's version information, written from the plug-in's calls.
package com.talmetra.cityengine.version;

public final class Version {
	private Version() {}

	/** The User-Agent the program sends with its requests: plug-in name, version and the platform. */
	public static String getUserAgent() {
		return "ceui/1.0 (" + System.getProperty("os.name") + "; " + System.getProperty("os.arch") + ")";
	}
}
