// Stand-in for the host framework's version / platform information, written from the plug-in's calls.
package org.corebounce.util;

public class Version {
	public enum OS { WINDOWS, MACOSX, LINUX }

	public enum VisualStyle { CLASSIC, FLAT }

	/** The look of the UI, set by the system property "org.corebounce.visualStyle" (CLASSIC or FLAT; CLASSIC by default). */
	public static VisualStyle getVisualStyle() {
		return VisualStyle.valueOf(System.getProperty("org.corebounce.visualStyle", VisualStyle.CLASSIC.name()).toUpperCase());
	}

	public static OS getOS() {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("win")) return OS.WINDOWS;
		if (os.startsWith("mac")) return OS.MACOSX;
		return OS.LINUX;
	}

	/** The GTK version SWT runs on as {major, minor, micro}; zeros elsewhere. */
	public static int[] getGtkVersion() {
		int[] v = new int[3];
		String s = System.getProperty("org.eclipse.swt.internal.gtk.version", "");
		String[] parts = s.split("\\.");
		for (int i = 0; i < Math.min(3, parts.length); i++) {
			try {
				v[i] = Integer.parseInt(parts[i].trim());
			} catch (NumberFormatException e) {
				break;
			}
		}
		return v;
	}
}
