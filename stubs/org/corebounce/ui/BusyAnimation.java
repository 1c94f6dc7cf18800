// Stand-in for the host's busy indicator, written from the plug-in's calls: counts running tasks and puts the
// normal image back when the last one is done (no animation frames are drawn).
package org.corebounce.ui;

import org.eclipse.swt.widgets.Display;

public class BusyAnimation {
	private final IBusyAnimationCallback callback;
	private int tasks;

	public BusyAnimation(IBusyAnimationCallback callback) {
		this.callback = callback;
	}

	public synchronized void beginTask() {
		tasks++;
	}

	public void done() {
		synchronized (this) {
			if (tasks == 0 || --tasks > 0) return;
		}
		if (PlatformUIRunning.running()) Display.getDefault().asyncExec(() -> callback.setImage(callback.getNormalImage()));
	}

	public synchronized boolean isBusy() {
		return tasks > 0;
	}

	private static final class PlatformUIRunning {
		static boolean running() {
			return org.eclipse.ui.PlatformUI.isWorkbenchRunning();
		}
	}
}
