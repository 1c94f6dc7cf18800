/*
 * Edits a three-component float value through three text fields, each with a thin colored marker,
 * plus a link button for the linked row type. The marker colors and field tooltips come from the
 * row's values, one [Color, String] pair per field. Pressing Enter in any field parses all three
 * and writes a float[] to the row, and text that fails to parse is replaced by the row's default.
 * While linked, typing in the focused field copies its text into the other two. refresh formats
 * the row's float[] back into the fields and repaints the markers for the enabled state.
 */
package com.talmetra.ceui.tools.options;

import java.util.Arrays;
import java.util.Collection;

import org.corebounce.rcp.ColorRegistry;
import org.corebounce.ui.ButtonFactory;
import org.corebounce.ui.ButtonFactory.ButtonType;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.IToolOptionRow.Type;
import org.corebounce.ui.hid.ToolOptionRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CoordinatesView extends AbstractRowView {
	private Text[] inputs;
	private Button linkButton;
	private Color[] colors;
	private Color[] disabledColors;
	private Label[] colorMarkers;

	public CoordinatesView(IToolOptionRow row) {
		super(row);
	}

	/**
	 * Requires the row to have a label, since getLabel() is dereferenced. The label and the values
	 * composite each span two cells.
	 */
	@Override
	protected void createValuesView(Composite parent) {
		((GridData) getLabel().getLayoutData()).horizontalSpan = 2;
		((GridData) parent.getLayoutData()).horizontalSpan = 2;
		((GridData) parent.getLayoutData()).horizontalAlignment = SWT.FILL;

		// The field count is fixed at three, so a non-null values collection must hold at least
		// three pairs for the colors and tooltips indexed below.
		inputs = new Text[3];
		colors = getAxesColor(parent.getBackground());
		colorMarkers = new Label[inputs.length];
		String[] txt = getTooltips();

		disabledColors = computeDisabledColors(parent.getBackground(), colors);
		for (int i = 0; i < inputs.length; i++) {
			Composite composite = createVerticalCenteredTextWrapper(parent);
			((GridData) composite.getLayoutData()).minimumWidth = 40;
			colorMarkers[i] = createColorMarker(composite, i);

			Text text = new Text(composite, SWT.SINGLE);
			text.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.character == SWT.CR) {
						// doit is cleared so the Enter key is not processed further after the
						// value is applied.
						applyValue();
						e.doit = false;
					}
				}
			});
			text.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					selectText();
				}
			});
			text.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					textModified(e);
				}
			});
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			text.setToolTipText(txt[i]);
			inputs[i] = text;
			// Markers are 3 pixels wide and as tall as the text field's preferred height.
			setColorMarkerSize(colorMarkers[i], 3, text.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		}

		if (hasLink()) {
			linkButton = ButtonFactory.createButton(parent, ButtonType.BOOLEAN_RESOLUTION_LINK);
			// The layout data goes on the button's parent rather than on the button.
			linkButton.getParent().setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
			linkButton.setToolTipText(getRow().getTextTooltip());
			linkButton.addSelectionListener(new DefaultSelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					getRow().setToggleValue(linkButton.getSelection());
				}
			});
		}
	}

	private void textModified(ModifyEvent e) {
		// Only edits in the focused field react, so the setText calls that setValues and refresh
		// make on other fields do not cascade.
		if (e.widget == e.display.getFocusControl()) {
			// Linked: the other fields mirror the typed text. Not linked: they keep their own
			// values. setValues never touches the focused field.
			if (linkButton != null && linkButton.getSelection()) {
				setValues(((Text) e.widget).getText());
			}
		}
	}

	private void setValues(String value) {
		Control focusControl = inputs[0].getDisplay().getFocusControl();

		for (Text text : inputs) {
			if (text != focusControl)
				text.setText(value);
		}
	}

	private boolean applyValue() {
		// Example: with the texts "1.5", "abc" and "2" and a default d, the middle field fails to
		// parse and is rewritten as d formatted. The row then receives {1.5, d, 2}. The result is
		// always true.
		float[] values = new float[inputs.length];
		for (int i = 0; i < inputs.length; i++) {
			try {
				values[i] = Float.parseFloat(inputs[i].getText());
			} catch (NumberFormatException e) {
				// The row's default value must be a non-null Float for the fallback to work.
				float defaultValue = (Float) getRow().getDefaultValue();
				values[i] = defaultValue;
				inputs[i].setText(ToolOptionRow.FLOAT_FORMAT.format(defaultValue));
			}
		}
		getRow().setValue(values);
		selectText();
		return true;
	}

	@Override
	public void refresh() {
		boolean enabled = getRow().isEnabled();
		// The row's value must be a float[] of at least three entries.
		float[] values = (float[]) getRow().getValue();
		for (int i = inputs.length - 1; i >= 0; i--) {
			String valueStr = ToolOptionRow.FLOAT_FORMAT.format(values[i]);
			inputs[i].setText(valueStr);
			inputs[i].setEnabled(enabled);
		}

		// Re-applies the selection rules after the texts have been replaced.
		selectText();

		if (linkButton != null) {
			// The link button follows the row's toggle value, and clicks write back through its
			// listener.
			linkButton.setSelection(getRow().getToggleValue());
			linkButton.setEnabled(enabled);
		}
		if (label != null && !label.isDisposed())
			label.setEnabled(enabled);

		redrawColorMarkers();
	}

	private void selectText() {
		// As in ValueView: a disposed field (the focus passes over the fields of a row being disposed) is left alone.
		if (inputs[0].isDisposed())
			return;
		Control focusControl = inputs[0].getDisplay().getFocusControl();
		// Deselect other views when one view has focus (so last selection of
		// other views is not shown when a view gains focus)
		for (Text text : inputs) {
			if (text == focusControl) {
				// selectAll is deferred with asyncExec so it runs after the current event; the
				// field is rechecked for disposal by then. Unfocused fields get setSelection(0),
				// which collapses their selection.
				text.getDisplay().asyncExec(() -> {
					if (!text.isDisposed())
						text.selectAll();
				});
			} else {
				text.setSelection(0);
			}
		}
	}

	@Override
	public boolean setFocus() {
		return inputs[0].setFocus();
	}

	@Override
	protected int getNumColumnsOfValuesView() {
		// Three field cells plus one for the link button.
		return (hasLink()) ? 4 : 3;
	}

	private boolean hasLink() {
		return getRow().getType() == Type.COORDINATES_WITH_LINK;
	}

	@Override
	public int calculateValuesColumnMinimumWidth() {
		// Returns 0 so this row never raises the shared minimum width of the values column.
		return 0;
	}

	@Override
	protected Composite createVerticalCenteredTextWrapper(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Two columns, marker then text, with no spacing so the marker touches the field.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 2;
		composite.setLayout(layout);
		return composite;
	}

	private Color[] getAxesColor(Color background) {
		Color[] colors = new Color[3];
		// Without row values, all three colors fall back to the background.
		Arrays.fill(colors, background);

		Collection values = getRow().getValues();
		if (values != null) {
			// Element 0 of each value pair is taken as the axis color.
			colors = (Color[]) values.stream().map(o -> ((Color) ((Object[]) o)[0])).toArray(Color[]::new);
		}
		return colors;
	}

	private String[] getTooltips() {
		String[] tooltips = new String[3];
		Collection values = getRow().getValues();
		if (values != null) {
			try {
				tooltips = (String[]) values.stream().map(o -> ((String) ((Object[]) o)[1])).toArray(String[]::new);
			} catch (Throwable t) {
				// keep the empty tooltips
			}
		}
		return tooltips;
	}

	private Label createColorMarker(Composite parent, final int index) {
		Label marker = new Label(parent, SWT.NULL);

		GridData gd = new GridData();
		gd.grabExcessVerticalSpace = false;
		gd.verticalAlignment = SWT.CENTER;
		marker.setLayoutData(gd);
		marker.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				// The color is chosen at paint time, so a redraw after refresh picks up a change
				// in the enabled state.
				Color color = (getRow().isEnabled()) ? colors[index] : disabledColors[index];
				e.gc.setBackground(color);
				e.gc.fillRectangle(e.x, e.y, e.width, e.height);
			}
		});
		return marker;
	}

	private void setColorMarkerSize(Label marker, int width, int height) {
		GridData gd = (GridData) marker.getLayoutData();
		gd.widthHint = width;
		gd.heightHint = height;
	}

	private Color[] computeDisabledColors(Color bgColor, Color[] axesColor) {
		Color[] result = null;
		if (axesColor != null) {
			int length = axesColor.length;
			result = new Color[length];
			for (int i = 0; i < length; i++) {
				// Each channel is the integer mean of background and axis color, for example
				// background (240,240,240) and axis (200,0,0) give (220,120,120).
				result[i] = ColorRegistry.getSWTColor((bgColor.getRed() + axesColor[i].getRed()) / 2, (bgColor
						.getGreen() + axesColor[i].getGreen()) / 2, (bgColor.getBlue() + axesColor[i].getBlue()) / 2);
			}
		}
		return result;
	}

	private void redrawColorMarkers() {
		// Called from refresh so the markers repaint in their enabled or disabled colors.
		for (Label l : colorMarkers) {
			l.redraw();
		}
	}

}
