// Stand-in for the host's utilities, written from the plug-in's calls.
package org.corebounce.util;

/** An object that reports its name, state and size to the host's memory tracker. */
public abstract class MemoryTrackerObject {
	public abstract String getMemoryTrackerName();

	public abstract String getMemoryTrackerInfo();

	public abstract long getMemoryTrackerSize();
}
