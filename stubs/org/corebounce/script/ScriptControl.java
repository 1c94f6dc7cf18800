// Stand-in for the host's script runner, written from the plug-in's calls. No script runtime is part of
// the stand-ins, so a script runs only where a caller marks it with runAsScript.
package org.corebounce.script;

import org.eclipse.swt.widgets.Display;

public final class ScriptControl {
	private static final ThreadLocal<Boolean> RUNNING = ThreadLocal.withInitial(() -> Boolean.FALSE);

	private ScriptControl() {}

	/** True while a script runs on the display thread. */
	public static boolean isSWTScriptExecution() {
		return Display.getCurrent() != null && RUNNING.get();
	}

	/** Runs the task as a script on the calling thread. */
	public static void runAsScript(Runnable task) {
		boolean old = RUNNING.get();
		RUNNING.set(Boolean.TRUE);
		try {
			task.run();
		} finally {
			RUNNING.set(old);
		}
	}

	/** Stops the running script: no script runtime is part of the stand-ins, so there is none to stop. */
	public static void performCancel() {
	}
}
