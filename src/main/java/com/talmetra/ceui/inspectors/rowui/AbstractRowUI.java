package com.talmetra.ceui.inspectors.rowui;

import com.esri.prt.clients.ce.IAttributesRow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;

/**
 * The widgets of one attribute row in a {@link IRowUIContainer}: a label over the first half of the container's
 * grid columns and a value control over the rest. The control shows the value the container's row adapter gives;
 * text typed into a mutable row is handed to the container on Enter or when the control loses focus.
 *
 * @param <C> the type of the value control
 * @param <RT> the row type
 */
public abstract class AbstractRowUI<C extends Control, RT extends IAttributesRow<?>> implements IRowUI {

	/**
	 * Keeps the mouse wheel from changing a combo's value: the wheel scrolls the surrounding scrolled composite
	 * instead.
	 */
	public static final Listener mouseWheelListener = new Listener() {
		@Override
		public void handleEvent(Event event) {
			event.doit = false;
			for (Composite c = ((Control) event.widget).getParent(); c != null; c = c.getParent()) {
				if (c instanceof ScrolledComposite) {
					ScrolledComposite scroll = (ScrolledComposite) c;
					Point origin = scroll.getOrigin();
					scroll.setOrigin(origin.x, Math.max(0, origin.y - event.count * 10));
					return;
				}
			}
		}
	};

	private static final int LABEL_INDENT = 8;

	private final IRowUIContainer<RT> container;
	private final RT row;
	protected Control label;
	private Control control;
	private Menu menu;
	/** Set once the widgets exist; the container knows the row's UI only after construction, so its font is refreshed from then on. */
	private boolean created;

	public AbstractRowUI(IRowUIContainer<RT> container, RT row) {
		this.container = container;
		this.row = row;
		create();
	}

	public IRowUIContainer<RT> getContainer() {
		return container;
	}

	public RT getRow() {
		return row;
	}

	/**
	 * Builds label and control, shows the value and adds the listeners (those for editing only to mutable rows).
	 */
	protected void create() {
		int[] spans = spans();
		label = createLabel();
		control = createControl();
		GridData labelData = new GridData(SWT.FILL, SWT.CENTER, true, false, control == null ? spans[0] + spans[1] : spans[0], 1);
		indent(labelData);
		label.setLayoutData(labelData);
		label.setData(row);
		if (control != null) {
			control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, spans[1], 1));
			control.setData(row);
		}
		setLabelText(row.getUIName());
		initTextControl();
		addListeners();
		if (row.isMutable() && control != null) {
			addMutableListeners();
		}
		created = true;
	}

	/** The column spans of label and control: half of the container's columns each. */
	private int[] spans() {
		Composite parent = container.getParentComposite();
		int columns = parent.getLayout() instanceof GridLayout ? ((GridLayout) parent.getLayout()).numColumns : 2;
		int labelSpan = Math.max(1, columns / 2);
		return new int[] { labelSpan, Math.max(1, columns - labelSpan) };
	}

	protected Control createLabel() {
		return new Label(container.getParentComposite(), SWT.NONE);
	}

	/**
	 * The value control, or null for rows that show only a label.
	 */
	protected abstract Control createControl();

	/**
	 * Indents the layout data of a label, or of content that lines up with the labels.
	 */
	protected void indent(GridData data) {
		data.horizontalIndent += LABEL_INDENT;
	}

	protected int getComboSWTStyle() {
		return SWT.SINGLE | SWT.BORDER;
	}

	/**
	 * Shows the current value; the control of an immutable row cannot be edited.
	 */
	protected void initTextControl() {
		if (control != null) {
			if (!row.isMutable()) {
				if (control instanceof Text) {
					((Text) control).setEditable(false);
				} else {
					control.setEnabled(false);
				}
			}
			updateText();
		}
	}

	protected void addListeners() {
		String labelTip = container.getRowAdapter() == null ? null : container.getRowAdapter().getLabelTooltipText(row);
		label.setToolTipText(labelTip);
		if (control != null) {
			control.setToolTipText(container.getRowAdapter() == null ? null : container.getRowAdapter().getTooltipText(row));
			if (control instanceof Combo) {
				control.addListener(SWT.MouseWheel, mouseWheelListener);
			}
			// the value font depends on the focus (the container's default font while editing)
			control.addListener(SWT.FocusIn, e -> container.refreshFont(row, true));
			control.addListener(SWT.FocusOut, e -> container.refreshFont(row, true));
		}
	}

	/**
	 * Hands changed text to the container when the control loses focus.
	 */
	protected void addMutableListeners() {
		control.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				if (!isDisposed() && container.isFocusLostUpdateEnabled() && !getText().equals(getValueText())) {
					applyAttributeValue(0);
				}
			}
		});
	}

	/**
	 * Applies the control's value; focus-lost updates are off meanwhile, so that dialogs opened by the value do
	 * not apply it again.
	 */
	protected void applyAttributeValue(int code) {
		container.disableFocusLostUpdate();
		try {
			applyValueInternal(code);
		} finally {
			container.enableFocusLostUpdate();
		}
	}

	protected void applyValueInternal(int code) {
		container.applyTextValue(row, code);
	}

	/** The text of the row's current value. */
	protected String getValueText() {
		if (container.getRowAdapter() == null) {
			return "";
		}
		String text = container.getRowAdapter().formatValue(row, container.getRowAdapter().getValue(row));
		return text == null ? "" : text;
	}

	@SuppressWarnings("unchecked")
	public C getTextControl() {
		return (C) control;
	}

	@Override
	public abstract String getText();

	protected abstract void setText(String newText);

	@Override
	public void updateText() {
		if (control != null && !control.isDisposed()) {
			setText(getValueText());
			if (created)
				container.refreshFont(row, true);
		}
	}

	@Override
	public Control getLabel() {
		return label;
	}

	@Override
	public Control getControl() {
		return control != null ? control : label;
	}

	@Override
	public void setLabelText(String text) {
		if (label instanceof Label) {
			((Label) label).setText(text == null ? "" : text);
		}
	}

	@Override
	public void setLabelFontAndColor(Font font, Color color) {
		label.setFont(font);
		label.setForeground(color);
	}

	@Override
	public Menu getMenu() {
		return menu;
	}

	@Override
	public void setMenu(Menu menu) {
		this.menu = menu;
		label.setMenu(menu);
		if (control != null) {
			control.setMenu(menu);
		}
	}

	@Override
	public void moveAbove(IRowUI other) {
		Control first = other.getLabel();
		label.moveAbove(first);
		if (control != null) {
			control.moveAbove(first);
		}
	}

	@Override
	public boolean isDisposed() {
		return label == null || label.isDisposed();
	}

	@Override
	public void dispose() {
		if (label != null && !label.isDisposed()) {
			label.dispose();
		}
		if (control != null && !control.isDisposed()) {
			control.dispose();
		}
	}

}
