// Stand-in for the host framework's disposer of unreachable objects, written from the plug-in's calls.
package org.corebounce.weakrefs;

public final class AutoDisposer {
	private AutoDisposer() {}

	/** Runs the garbage collector so that objects no longer reachable are released. */
	public static void runGC() {
		System.gc();
	}
}
