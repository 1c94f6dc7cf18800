// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui;

import org.eclipse.swt.widgets.Display;

/**
 * Runs runOnSWTThread once on the display thread for any number of asyncExec calls made before it ran; not at all
 * once a guard (a widget or other disposable) is disposed.
 */
public abstract class SWTAsyncExecOnce {
	private boolean scheduled;
	private final java.util.List<Object> guards = new java.util.concurrent.CopyOnWriteArrayList<>();

	public void addGuard(Object guard) {
		guards.add(guard);
	}

	public abstract void runOnSWTThread();

	public synchronized void asyncExec() {
		if (scheduled)
			return;
		scheduled = true;
		Display.getDefault().asyncExec(() -> {
			synchronized (SWTAsyncExecOnce.this) {
				scheduled = false;
			}
			for (Object g : guards)
				if (g instanceof org.eclipse.swt.widgets.Widget ? ((org.eclipse.swt.widgets.Widget) g).isDisposed()
						: g instanceof org.corebounce.rcp.IDisposable && ((org.corebounce.rcp.IDisposable) g).isDisposed())
					return;
			runOnSWTThread();
		});
	}
}
