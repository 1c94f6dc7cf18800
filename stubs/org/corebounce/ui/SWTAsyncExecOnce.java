// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui;

import org.eclipse.swt.widgets.Display;

/** Runs runOnSWTThread once on the display thread for any number of asyncExec calls made before it ran. */
public abstract class SWTAsyncExecOnce {
	private boolean scheduled;

	public abstract void runOnSWTThread();

	public synchronized void asyncExec() {
		if (scheduled)
			return;
		scheduled = true;
		Display.getDefault().asyncExec(() -> {
			synchronized (SWTAsyncExecOnce.this) {
				scheduled = false;
			}
			runOnSWTThread();
		});
	}
}
