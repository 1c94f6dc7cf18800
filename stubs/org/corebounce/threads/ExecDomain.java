// Stand-in for the host framework's execution domains, written from the plug-in's calls:
// SWT runs on the display thread, THREAD on a thread of its own.
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;

public enum ExecDomain {
	SWT {
		@Override
		public void schedule(Runnable task, Exec mode) {
			Display display = Display.getCurrent();
			if (display != null && mode == Exec.SYNC) {
				task.run();
				return;
			}
			if (display == null) display = Display.getDefault();
			if (mode == Exec.SYNC) display.syncExec(task);
			else display.asyncExec(task);
		}
	},
	THREAD {
		@Override
		public void schedule(Runnable task, Exec mode) {
			Thread thread = new Thread(task, "ExecDomain.THREAD");
			thread.setDaemon(true);
			thread.start();
			if (mode == Exec.SYNC) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	};

	public abstract void schedule(Runnable task, Exec mode);
}
