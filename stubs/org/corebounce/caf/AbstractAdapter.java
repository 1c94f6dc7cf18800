// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

/**
 * The value of one field: read from and written to its model by the subclass, converted from user input by
 * convert; registered updaters (and bound text fields) are told of every change.
 */
@SuppressWarnings("serial")
public abstract class AbstractAdapter<T> implements Serializable {
	private static final List<ISetCallback> SET_CALLBACKS = new CopyOnWriteArrayList<>();

	/** The object the field belongs to (set by its owner). */
	public Object domainObject;

	private final transient List<IUpdater> updaters = new CopyOnWriteArrayList<>();

	protected abstract T getFromModel();

	/** Writes the value to the model; read-only adapters keep this default. */
	protected void setModelTo(T value) {
		throw new UnsupportedOperationException("read-only field");
	}

	/** The value for input of another type (e.g. text typed by the user); throws IllegalArgumentException if invalid. */
	protected abstract T convert(Object value);

	public T get() {
		return getFromModel();
	}

	public void set(T value) {
		set(value, null);
	}

	/** Sets the value; the set callbacks are told its source (the text field it was typed in, null for a program). */
	private void set(T value, Object source) {
		setModelTo(value);
		for (ISetCallback cb : SET_CALLBACKS)
			cb.set(this, source, value);
		update();
	}

	/** Sets a converted value; false (and nothing set) when the value is invalid or the field read-only. */
	public boolean trySet(Object value) {
		return trySet(value, null);
	}

	private boolean trySet(Object value, Object source) {
		T converted;
		try {
			converted = convert(value);
			if (converted == null && value != null)
				return false;
			set(converted, source);
		} catch (IllegalArgumentException | UnsupportedOperationException e) {
			update();
			return false;
		}
		return true;
	}

	public String toText() {
		T value = get();
		return value == null ? "" : value.toString();
	}

	public void register(IUpdater updater) {
		if (!updaters.contains(updater))
			updaters.add(updater);
	}

	public void unregister(IUpdater updater) {
		updaters.remove(updater);
	}

	/** Tells every updater that the value changed. */
	public void update() {
		for (IUpdater u : updaters)
			u.redraw(this);
	}

	/** Shows the value in the text field and writes typed text back on Enter or focus loss. */
	public void register(final Text text) {
		final IUpdater updater = adapter -> {
			if (!text.isDisposed())
				setText(text, toText());
		};
		register(updater);
		updater.redraw(this);
		text.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				commit(text);
			}
		});
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commit(text);
			}
		});
		text.addListener(SWT.Dispose, e -> unregister(updater));
	}

	private void commit(Text text) {
		if (!text.isDisposed() && !Objects.equals(text.getText(), toText()))
			trySet(text.getText(), text);
	}

	public static void setText(Text text, String value) {
		String s = value == null ? "" : value;
		if (!text.isDisposed() && !s.equals(text.getText()))
			text.setText(s);
	}

	public static void addSetCallback(ISetCallback callback, boolean first) {
		if (first)
			SET_CALLBACKS.add(0, callback);
		else
			SET_CALLBACKS.add(callback);
	}

	public static void removeSetCallback(ISetCallback callback) {
		SET_CALLBACKS.remove(callback);
	}
}
