// Stand-in for the host's adapter framework, written from the plug-in's calls: builds the SWT rows of a field list.
package org.corebounce.adapters;

import java.util.Set;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.IFixedListProvider;
import org.corebounce.caf.ISelectionHandler;
import org.corebounce.caf.IUpdater;
import org.corebounce.ui.CBCombo;
import org.corebounce.ui.ColorCombo;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * One row per visible field (not HIDDEN, and in the given set if any): a label, then a control bound to the
 * field's adapter (check box for booleans, color combo for colors, combo for FIXED_LIST (names or a list provider), link for LINK, else a
 * text field, read-only when GUI_READONLY or the field cannot be set), then a button for BUTTON fields.
 */
public final class ObjectAdapterFactory {
	public enum BOOLEAN_WIDGET { CHECKBOX, TOGGLE }

	public enum TEXT_STYLE { BORDER, GREY_BCKGRD_NO_BORDER }

	private ObjectAdapterFactory() {}

	public static void createInputFields(Composite parent, IAdaptableObject object) {
		createInputFields(parent, object, null, false, BOOLEAN_WIDGET.CHECKBOX, TEXT_STYLE.BORDER, null);
	}

	public static void createInputFields(Composite parent, IAdaptableObject object, IControlCallback callback, boolean labels,
			boolean checkBoxes) {
		createInputFields(parent, object, callback, labels, checkBoxes ? BOOLEAN_WIDGET.CHECKBOX : BOOLEAN_WIDGET.TOGGLE,
				TEXT_STYLE.BORDER, null);
	}

	public static void createInputFieldsGreyText(Composite parent, IAdaptableObject object, IControlCallback callback,
			Set<String> fields) {
		createInputFields(parent, object, callback, true, BOOLEAN_WIDGET.CHECKBOX, TEXT_STYLE.GREY_BCKGRD_NO_BORDER, fields);
	}

	public static void createInputFields(Composite parent, IAdaptableObject object, IControlCallback callback, boolean labels,
			BOOLEAN_WIDGET booleans, TEXT_STYLE textStyle, Set<String> fields) {
		for (FieldInfo info : object.getFieldInfos()) {
			if (info.contains(Flags.Flag.HIDDEN) || (fields != null && !fields.contains(info.getField())))
				continue;
			createField(parent, object, info, callback, booleans, textStyle);
		}
	}

	private static int columns(Composite parent) {
		return parent.getLayout() instanceof GridLayout ? Math.max(1, ((GridLayout) parent.getLayout()).numColumns) : 1;
	}

	private static Label createLabel(Composite parent, FieldInfo info) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(info.getField());
		if (info.getTooltip() != null)
			label.setToolTipText(info.getTooltip());
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		return label;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void createField(Composite parent, final IAdaptableObject object, final FieldInfo info, IControlCallback callback,
			BOOLEAN_WIDGET booleans, TEXT_STYLE textStyle) {
		final AbstractAdapter adapter = info.getAdapter();
		if (adapter == null)
			return;
		int cols = columns(parent);
		if (info.contains(Flags.Flag.GROUP_STYLE)) {
			// a group: its name as the heading of the fields that follow
			createLabel(parent, info).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, cols, 1));
			return;
		}
		if (info.getFlags().get(Flags.Flag.LINK) instanceof Class) {
			final Link link = new Link(parent, SWT.NONE);
			link.setText("<a>" + info.getField().replace("&", "&&") + "</a>");
			link.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			final ISelectionHandler handler = newHandler(info.getFlags().get(Flags.Flag.LINK));
			link.addListener(SWT.Selection, (Event e) -> {
				if (handler != null)
					handler.handleSelection(link, object, info.getField());
			});
		} else {
			createLabel(parent, info);
		}
		Object button = info.getFlags().get(Flags.Flag.BUTTON);
		int span = Math.max(1, cols - 1 - (button instanceof Class && cols > 2 ? 1 : 0));
		final boolean readOnly = info.contains(Flags.Flag.GUI_READONLY);
		Control control;
		IUpdater updater;
		if (adapter instanceof BooleanAdapter) {
			final Button b = new Button(parent, booleans == BOOLEAN_WIDGET.TOGGLE ? SWT.TOGGLE : SWT.CHECK);
			b.setEnabled(!readOnly);
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					adapter.trySet(b.getSelection());
				}
			});
			updater = a -> {
				if (!b.isDisposed())
					b.setSelection(Boolean.TRUE.equals(a.get()));
			};
			control = b;
		} else if (adapter instanceof RGBAdapter) {
			control = new ColorCombo(parent, SWT.NONE, (RGBAdapter) adapter);
			control.setEnabled(!readOnly);
			updater = null;
		} else if (info.getFlags().get(Flags.Flag.FIXED_LIST) instanceof String[]
				|| info.getFlags().get(Flags.Flag.FIXED_LIST) instanceof IFixedListProvider) {
			// the items: the given names, or those of a list provider (its items, kept up to date while shown)
			final Object list = info.getFlags().get(Flags.Flag.FIXED_LIST);
			final IFixedListProvider provider = list instanceof IFixedListProvider ? (IFixedListProvider) list : null;
			final CBCombo combo = new CBCombo(parent, SWT.READ_ONLY);
			combo.setItems(provider != null ? provider.getLabels() : (String[]) list);
			combo.setEnabled(!readOnly);
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					adapter.trySet(provider != null ? provider.getItems()[combo.getSelectionIndex()] : combo.getText());
				}
			});
			updater = a -> {
				if (!combo.isDisposed())
					combo.setText(a.toText());
			};
			if (provider != null) {
				final Runnable refresh = () -> combo.getDisplay().asyncExec(() -> {
					if (!combo.isDisposed()) {
						combo.setItems(provider.getLabels());
						combo.setText(adapter.toText());
					}
				});
				provider.addListener(refresh);
				combo.addListener(SWT.Dispose, e -> provider.removeListener(refresh));
			}
			control = combo;
		} else {
			final Text text = new Text(parent, textStyle == TEXT_STYLE.BORDER ? SWT.BORDER : SWT.NONE);
			if (textStyle == TEXT_STYLE.GREY_BCKGRD_NO_BORDER)
				text.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
			if (readOnly) {
				text.setEditable(false);
				updater = a -> {
					if (!text.isDisposed())
						AbstractAdapter.setText(text, a.toText());
				};
			} else {
				adapter.register(text);
				updater = null;
			}
			control = text;
			if (callback != null)
				callback.configure(object, info.getField(), text);
		}
		control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
		if (info.getTooltip() != null)
			control.setToolTipText(info.getTooltip());
		if (updater != null) {
			adapter.register(updater);
			updater.redraw(adapter);
			control.addListener(SWT.Dispose, e -> adapter.unregister(updater));
		}
		if (button instanceof Class && cols > 2) {
			Button b = new Button(parent, SWT.PUSH);
			b.setText(org.corebounce.caf.I18Ncaf.t(newHandler(button)));
			b.addSelectionListener(new ButtonListener(object, info.getField(), newHandler(button)));
		}
	}

	private static ISelectionHandler newHandler(Object cls) {
		try {
			return (ISelectionHandler) ((Class<?>) cls).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/** A color field as label and color combo; span is the columns of the row, width a width hint (-1 none). */
	public static ColorCombo createRGB(Composite parent, String field, IAdaptableObject object, int span, int width) {
		FieldInfo info = object.getFieldInfo(field);
		createLabel(parent, info);
		ColorCombo combo = new ColorCombo(parent, SWT.NONE, (RGBAdapter) info.getAdapter());
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, Math.max(1, span - 1), 1);
		data.widthHint = width;
		combo.setLayoutData(data);
		return combo;
	}

	public static void styleTable(Table table, boolean lines, boolean header) {
		table.setLinesVisible(lines);
		table.setHeaderVisible(header);
	}

	public static void setTableSelectionBackground(final Table table, final Color color) {
		table.addListener(SWT.EraseItem, event -> {
			if ((event.detail & SWT.SELECTED) != 0) {
				event.gc.setBackground(color);
				event.gc.fillRectangle(event.x, event.y, event.width, event.height);
				event.detail &= ~SWT.SELECTED;
			}
		});
	}

	/** Runs a field's selection handler when the control is selected. */
	public static class ButtonListener extends SelectionAdapter {
		private final IAdaptableObject object;
		private final String field;
		private final ISelectionHandler handler;

		public ButtonListener(IAdaptableObject object, String field, ISelectionHandler handler) {
			this.object = object;
			this.field = field;
			this.handler = handler;
		}

		@Override
		public void widgetSelected(SelectionEvent e) {
			if (handler != null)
				handler.handleSelection((Control) e.widget, object, field);
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
		}
	}
}
