// Stand-in for the host framework's guarded task, written from the plug-in's calls: runs runGuarded unless its
// guard widget is disposed, and logs what it throws.
package org.corebounce.ui;

import org.corebounce.rcp.Log;
import org.eclipse.swt.widgets.Widget;

public abstract class GuardedRunnable implements Runnable {
	private final Object guard;
	private final java.util.List<Object> guards = new java.util.ArrayList<>();

	protected GuardedRunnable() {
		this(null);
	}

	/** guard: a widget (or Managed widget) whose disposal cancels the task. */
	protected GuardedRunnable(Object guard) {
		this.guard = guard;
	}

	protected abstract void runGuarded() throws Throwable;

	/** A further widget whose disposal cancels the task. */
	public void addGuard(Object widget) {
		guards.add(widget);
	}

	/** Runs the task again on the display thread after the delay (ms). */
	protected void timerExec(int milliseconds) {
		org.eclipse.swt.widgets.Display.getDefault().timerExec(milliseconds, this);
	}

	@Override
	public final void run() {
		final Object g = guard instanceof Managed ? ((Managed<?>) guard).get() : guard;
		if (g instanceof Widget && ((Widget) g).isDisposed())
			return;
		for (Object w : guards)
			if (w instanceof Widget && ((Widget) w).isDisposed())
				return;
		try {
			runGuarded();
		} catch (Throwable t) {
			Log.get(getClass()).severe(t);
		}
	}
}
