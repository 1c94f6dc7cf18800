// Stand-in for the host's mouse driver (a command bound to modifier keys and buttons), written from the plug-in's calls.
package org.corebounce.driver.mouse;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;

public final class MouseCommand {
	public enum ModifierType { KEY, BUTTON }

	private static final int[] KEY_MASKS = { SWT.SHIFT, SWT.CTRL, SWT.ALT, SWT.COMMAND };
	private static final String[] KEY_NAMES = { "Shift", "Ctrl", "Alt", "Cmd" };
	private static final int[] BUTTON_MASKS = { SWT.BUTTON1, SWT.BUTTON2, SWT.BUTTON3 };
	private static final String[] BUTTON_NAMES = { "Left", "Middle", "Right" };

	private final int bits;

	public MouseCommand(int bits) {
		this.bits = bits;
	}

	/** The SWT modifier and button masks of this command. */
	public int getBits() {
		return bits;
	}

	/** The modifier keys, each as its own alternative, joined with separator (e.g. "Shift, Ctrl"). */
	public String getKeyMaskString(String separator) {
		return maskToString(bits, ModifierType.KEY, "", "", separator);
	}

	/** The names of the keys (or buttons) set in bits, each wrapped in prefix / suffix and joined with separator. */
	public static String maskToString(int bits, ModifierType type, String prefix, String suffix, String separator) {
		int[] masks = type == ModifierType.KEY ? KEY_MASKS : BUTTON_MASKS;
		String[] names = type == ModifierType.KEY ? KEY_NAMES : BUTTON_NAMES;
		List<String> parts = new ArrayList<>();
		for (int i = 0; i < masks.length; i++)
			if ((bits & masks[i]) != 0) parts.add(prefix + names[i] + suffix);
		return String.join(separator, parts);
	}
}
