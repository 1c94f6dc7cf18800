// Stand-in for the host's thread helpers, written from the plug-in's calls.
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

public final class EXE {
	private EXE() {
	}

	/** Throws unless called on the display (SWT) thread. */
	public static void checkSWTThread() {
		if (Display.getCurrent() == null) {
			throw new IllegalStateException("not on the SWT thread: " + Thread.currentThread().getName());
		}
	}

	public static boolean isSWTThread() {
		return Display.getCurrent() != null;
	}
}
