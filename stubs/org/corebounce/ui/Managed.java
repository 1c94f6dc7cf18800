// Stand-in for the host framework's holder of a UI part, written from the plug-in's calls.
package org.corebounce.ui;

import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Control;

public class Managed<T> {
	private T value;

	public Managed() {}

	public Managed(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}

	/** Adds the listener to the held control. */
	public void addControlListener(ControlListener listener) {
		((Control) value).addControlListener(listener);
	}

	/** Adds the listener to the held widget (a button, combo, ...). */
	public void addSelectionListener(org.eclipse.swt.events.SelectionListener listener) {
		try {
			value.getClass().getMethod("addSelectionListener", org.eclipse.swt.events.SelectionListener.class).invoke(value, listener);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no selection listener on " + value, e);
		}
	}

	/** Disposes the held widget (if any and not yet disposed) and forgets it. */
	public void disposeManaged() {
		if (value instanceof org.eclipse.swt.widgets.Widget && !((org.eclipse.swt.widgets.Widget) value).isDisposed())
			((org.eclipse.swt.widgets.Widget) value).dispose();
		value = null;
	}

	/** True when no widget is held or the held one is disposed. */
	public boolean isDisposed() {
		return value == null || (value instanceof org.eclipse.swt.widgets.Widget && ((org.eclipse.swt.widgets.Widget) value).isDisposed());
	}

	/** Adds the listener to the managed viewer (a selection provider). */
	public void addSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener listener) {
		((org.eclipse.jface.viewers.ISelectionProvider) value).addSelectionChangedListener(listener);
	}

	/** Adds the listener to the held text or combo. */
	public void addVerifyListener(org.eclipse.swt.events.VerifyListener listener) {
		try {
			value.getClass().getMethod("addVerifyListener", org.eclipse.swt.events.VerifyListener.class).invoke(value, listener);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no verify listener on " + value, e);
		}
	}

	/** Adds the listener to the held text or combo. */
	public void addModifyListener(org.eclipse.swt.events.ModifyListener listener) {
		try {
			value.getClass().getMethod("addModifyListener", org.eclipse.swt.events.ModifyListener.class).invoke(value, listener);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("no modify listener on " + value, e);
		}
	}

	/** Adds the listener to the held control. */
	public void addMouseListener(org.eclipse.swt.events.MouseListener listener) {
		((Control) value).addMouseListener(listener);
	}
}
