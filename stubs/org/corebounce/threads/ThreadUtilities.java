// Stand-in for the host framework's thread helpers, written from the plug-in's calls.
package org.corebounce.threads;

public final class ThreadUtilities {
	private ThreadUtilities() {}

	/** Sleeps; an interrupt ends the sleep early and stays set. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
