// Stand-in for the host's UI framework, written from the plug-in's calls.
package org.corebounce.ui;

import com.esri.lang.cga.ast.Annotation;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;

/**
 * A slider for a number combo: a middle click (or Ctrl+click) on the combo pops up a scale over the range; moving
 * it writes the value into the combo and selects it (as if chosen), closing the popup ends the drag.
 */
public class CBPopupSlider {
	private static final int STEPS = 1000;
	/** The number of slider popups open (a drag is going on while one is). */
	private static int activeSliders;

	private final CBCombo combo;
	private final double min;
	private final double max;
	private final Double defaultValue;

	public CBPopupSlider(CBCombo combo, Annotation.FloatRange range, Double defaultValue) {
		this(combo, range.min, range.max, defaultValue);
	}

	protected CBPopupSlider(CBCombo combo, double min, double max, Double defaultValue) {
		this.combo = combo;
		this.min = min;
		this.max = max;
		this.defaultValue = defaultValue;
		combo.addListener(SWT.MouseDown, e -> {
			if (e.button == 2 || (e.button == 1 && (e.stateMask & SWT.MOD1) != 0))
				open();
		});
	}

	/** Whether a slider popup is open, i.e. a value is being dragged. */
	public static boolean isSliderActive() {
		return activeSliders > 0;
	}

	/** The number shown by the text; subclasses strip units. */
	public double parseTextToValue(String text) {
		return Double.parseDouble(text);
	}

	private double current() {
		try {
			return parseTextToValue(combo.getText());
		} catch (RuntimeException e) {
			return defaultValue != null ? defaultValue : min;
		}
	}

	private void open() {
		Shell popup = new Shell(combo.getShell(), SWT.ON_TOP | SWT.TOOL);
		popup.setLayout(new FillLayout());
		Scale scale = new Scale(popup, SWT.HORIZONTAL);
		scale.setMinimum(0);
		scale.setMaximum(STEPS);
		double v = Math.max(min, Math.min(max, current()));
		scale.setSelection(max > min ? (int) Math.round((v - min) / (max - min) * STEPS) : 0);
		scale.addListener(SWT.Selection, e -> {
			double value = min + (max - min) * scale.getSelection() / STEPS;
			combo.setText(Double.toString(value));
			Event event = new Event();
			event.detail = 1;
			combo.notifyListeners(SWT.DefaultSelection, event);
		});
		popup.addListener(SWT.Deactivate, e -> popup.dispose());
		activeSliders++;
		popup.addListener(SWT.Dispose, e -> activeSliders--);
		Point at = combo.toDisplay(0, combo.getSize().y);
		popup.setBounds(at.x, at.y, Math.max(150, combo.getSize().x), 40);
		popup.open();
	}

	public CBPopupSlider(CBCombo combo, org.corebounce.util.NumberUtilities.Range range, Double defaultValue) {
		this(combo, range.min, range.max, defaultValue);
	}
}
