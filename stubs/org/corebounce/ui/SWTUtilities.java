// Stand-in for the host framework's SWT helpers, written from the plug-in's calls.
package org.corebounce.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public final class SWTUtilities {
	private SWTUtilities() {}

	/** Device-independent colors. */
	public static final org.eclipse.swt.graphics.Color WHITE = new org.eclipse.swt.graphics.Color(255, 255, 255);

	/**
	 * A line of the given width (SWT.HORIZONTAL or SWT.VERTICAL) in the widget border colour, with GridData filling its
	 * length.
	 */
	public static Label createColoredSeparator(Composite parent, int orientation, int width) {
		Label separator = new Label(parent, SWT.NONE);
		separator.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		boolean horizontal = (orientation & SWT.HORIZONTAL) != 0;
		GridData data = new GridData(horizontal ? SWT.FILL : SWT.CENTER, horizontal ? SWT.CENTER : SWT.FILL, horizontal, !horizontal);
		if (horizontal) data.heightHint = width;
		else data.widthHint = width;
		separator.setLayoutData(data);
		return separator;
	}

	/** A horizontal separator line filling the width of a grid spanning the given number of columns. */
	public static Control hline(Composite parent, int span) {
		Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1);
		line.setLayoutData(data);
		return line;
	}

	/** An empty label taking the given number of grid columns. */
	public static Control filler(Composite parent, int span) {
		Label filler = new Label(parent, SWT.NONE);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
		return filler;
	}

	/** True when child is parent or lies inside it. */
	public static boolean isParentOf(Control parent, Control child) {
		for (Control c = child; c != null; c = c.getParent())
			if (c == parent) return true;
		return false;
	}

	/** True when child lies inside parent (or is parent). */
	public static boolean isChildOf(Control child, Control parent) {
		return isParentOf(parent, child);
	}

	/** Scrolls the nearest scrolled composite around the control up or down just so far that the control shows. */
	public static void automaticVerticalScrollToControl(Control control) {
		for (Composite c = control.getParent(); c != null; c = c.getParent()) {
			if (c instanceof org.eclipse.swt.custom.ScrolledComposite && ((org.eclipse.swt.custom.ScrolledComposite) c).getContent() != null) {
				org.eclipse.swt.custom.ScrolledComposite sc = (org.eclipse.swt.custom.ScrolledComposite) c;
				int top = control.getDisplay().map(control.getParent(), sc.getContent(), control.getLocation()).y;
				int bottom = top + control.getSize().y, height = sc.getClientArea().height;
				org.eclipse.swt.graphics.Point origin = sc.getOrigin();
				if (top < origin.y) sc.setOrigin(origin.x, top);
				else if (bottom > origin.y + height) sc.setOrigin(origin.x, Math.min(top, bottom - height));
				return;
			}
		}
	}

	/** A key-down event with the key event's key and the given modifiers, for Display.post. */
	public static Event newEvent(KeyEvent event, int stateMask) {
		Event result = new Event();
		result.type = SWT.KeyDown;
		result.keyCode = event.keyCode;
		result.character = event.character;
		result.stateMask = stateMask;
		return result;
	}

	/** A new font like the given one with the style bits (SWT.BOLD, SWT.ITALIC) set. */
	public static Font deriveFont(Font font, int style) {
		FontData[] data = font.getFontData();
		for (FontData d : data)
			d.setStyle(d.getStyle() | style);
		return new Font(font.getDevice(), data);
	}

	/** Whether the color is light (perceived brightness above the middle), so dark content suits it. */
	public static boolean isBrightColor(org.eclipse.swt.graphics.Color color) {
		return 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue() > 127.5;
	}

	/** The system cursor of the SWT cursor style (SWT.NULL is the arrow). */
	public static org.eclipse.swt.graphics.Cursor getCursor(int style) {
		return org.eclipse.swt.widgets.Display.getDefault().getSystemCursor(style);
	}

	public static final org.eclipse.swt.graphics.Color GRAY = new org.eclipse.swt.graphics.Color(128, 128, 128);

	private static org.eclipse.swt.graphics.Cursor noCursor;

	/** An invisible cursor (a blank image cursor), made once. */
	public static synchronized org.eclipse.swt.graphics.Cursor getNoCursor() {
		if (noCursor == null) {
			org.eclipse.swt.widgets.Display d = org.eclipse.swt.widgets.Display.getDefault();
			org.eclipse.swt.graphics.ImageData data = new org.eclipse.swt.graphics.ImageData(1, 1, 1, new org.eclipse.swt.graphics.PaletteData(new org.eclipse.swt.graphics.RGB[] { new org.eclipse.swt.graphics.RGB(0, 0, 0), new org.eclipse.swt.graphics.RGB(255, 255, 255) }));
			data.transparentPixel = 0;
			noCursor = new org.eclipse.swt.graphics.Cursor(d, data, 0, 0);
		}
		return noCursor;
	}

	public static final org.eclipse.swt.graphics.Color BLACK = new org.eclipse.swt.graphics.Color(0, 0, 0);

	/** Selects all text when the field gets the focus (also by a click), so that typing replaces the value. */
	public static void addListenersForTextSelection(final org.eclipse.swt.widgets.Text text) {
		text.addListener(org.eclipse.swt.SWT.FocusIn, e -> text.getDisplay().asyncExec(() -> {
			if (!text.isDisposed() && text.isFocusControl())
				text.selectAll();
		}));
	}

	/** The point in the coordinates of the control 'to' for a point in those of 'from'. */
	public static org.eclipse.swt.graphics.Point mapPoint(org.eclipse.swt.graphics.Point point, Control from, Control to) {
		return from.getDisplay().map(from, to, point);
	}

	/** Tags the widget with the key UI tests find it by. */
	public static void addSWTBotKey(org.eclipse.swt.widgets.Widget widget, String key) {
		widget.setData("org.eclipse.swtbot.widget.key", key);
	}

	/** Sets the tool item's tooltip, unless it already shows this text. */
	public static void setTooltipText(org.eclipse.swt.widgets.ToolItem item, String text) {
		if (!java.util.Objects.equals(item.getToolTipText(), text))
			item.setToolTipText(text);
	}

	/** Reports work done and paints what is pending (e.g. a progress dialog) when called on the display thread. */
	public static void workedAndRedraw(org.eclipse.core.runtime.SubMonitor monitor, int work) {
		monitor.worked(work);
		org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getCurrent();
		if (display != null)
			display.update();
	}

	/** Draws the image centred on the button (the hot image while the mouse is over it, the disabled one when disabled). */
	public static void addButtonPaintListener(org.eclipse.swt.widgets.Button button, org.eclipse.swt.graphics.Image image,
			org.eclipse.swt.graphics.Image hot, org.eclipse.swt.graphics.Image disabled) {
		final boolean[] over = new boolean[1];
		button.addListener(SWT.MouseEnter, e -> { over[0] = true; button.redraw(); });
		button.addListener(SWT.MouseExit, e -> { over[0] = false; button.redraw(); });
		button.addPaintListener(e -> {
			org.eclipse.swt.graphics.Image img = !button.isEnabled() && disabled != null ? disabled : over[0] && hot != null ? hot : image;
			if (img == null || img.isDisposed())
				return;
			org.eclipse.swt.graphics.Rectangle b = img.getBounds();
			org.eclipse.swt.graphics.Point area = button.getSize();
			e.gc.drawImage(img, (area.x - b.width) / 2, (area.y - b.height) / 2);
		});
	}

	/** Gives the sash form's children the weights, in order. */
	public static void configure(org.eclipse.swt.custom.SashForm sash, int... weights) {
		try {
			sash.setWeights(weights);
		} catch (IllegalArgumentException e) {
			// fewer children than weights: keep the default layout
		}
	}

	/** The color of a "#RRGGBB" string. */
	public static org.eclipse.swt.graphics.RGB fromRGBString(String rgb) {
		int v = Integer.parseInt(rgb.startsWith("#") ? rgb.substring(1, 7) : rgb.substring(0, 6), 16);
		return new org.eclipse.swt.graphics.RGB((v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF);
	}

	/** The "RRGGBB" hex digits of a color. */
	public static String toHexRGB(org.eclipse.swt.graphics.RGB rgb) {
		return String.format("%02X%02X%02X", rgb.red, rgb.green, rgb.blue);
	}

	/** Runs the display's pending events (on its thread). */
	public static void processPendingEvents(org.eclipse.swt.widgets.Display display) {
		while (display.readAndDispatch()) {
		}
	}
}
