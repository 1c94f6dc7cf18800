// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.concurrent.atomic.AtomicBoolean;

/** The running generation; cancel stops it before its next derivable. */
public final class GenerateJob {
	private static final AtomicBoolean CANCEL = new AtomicBoolean();

	private GenerateJob() {}

	public static void cancel() {
		CANCEL.set(true);
	}

	/** True once if a cancel was requested since the last call (the request is consumed). */
	public static boolean takeCancel() {
		return CANCEL.getAndSet(false);
	}
}
