// Stand-in for the host framework's execution modes, written from the plug-in's calls.
package org.corebounce.threads;

public enum Exec {
	/** Runs the task and waits for it. */
	SYNC,
	/** Queues the task and returns at once. */
	ASYNC
}
