// Stand-in for the host's procedural runtime client, written from the plug-in's calls: counts the generations running.
package com.esri.prt.clients.ce;

import java.util.concurrent.atomic.AtomicInteger;

public final class GenerateSlice {
	static final AtomicInteger ACTIVE = new AtomicInteger();

	private GenerateSlice() {}

	/** How many generate jobs are running now. */
	public static int getActiveGenerates() {
		return ACTIVE.get();
	}
}
