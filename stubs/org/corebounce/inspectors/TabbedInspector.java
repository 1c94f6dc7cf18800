// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

/** Blocks inspector updates (e.g. during a drag); unblocking applies the selections that came meanwhile. */
public final class TabbedInspector {
	private static boolean blocked;

	private TabbedInspector() {}

	public static void setBlock(boolean block) {
		blocked = block;
		if (!block)
			Inspector.applyPending();
	}

	public static boolean isBlocked() {
		return blocked;
	}
}
