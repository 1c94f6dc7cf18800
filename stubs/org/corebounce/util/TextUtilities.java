// Stand-in for the host framework's text helpers, written from the plug-in's calls.
package org.corebounce.util;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public final class TextUtilities {
	private TextUtilities() {}

	/** True when the name ends with "." and one of the extensions, ignoring case. */
	public static boolean hasFileExtension(String name, String... extensions) {
		if (name == null) return false;
		int dot = name.lastIndexOf('.');
		if (dot < 0) return false;
		String ext = name.substring(dot + 1);
		for (String e : extensions)
			if (ext.equalsIgnoreCase(e)) return true;
		return false;
	}

	public static boolean hasFileExtension(IResource resource, String... extensions) {
		return resource != null && hasFileExtension(resource.getName(), extensions);
	}

	/** The path in portable form, "/" separated. */
	public static String toString(IPath path) {
		return path == null ? null : path.toPortableString();
	}

	/** "a/b/name.ext" gives "name". */
	public static String getFileNameWithoutExtension(String name) {
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		name = name.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** The parts of the text between the separators (empty parts included). */
	public static String[] split(String text, char separator) {
		java.util.List<String> parts = new java.util.ArrayList<>();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts.toArray(new String[0]);
	}

	/** The base itself if none of the names, else the base with the lowest number from 1 appended that is none of them. */
	public static String makeUniqueByNumber(String base, String[] names) {
		java.util.Set<String> taken = new java.util.HashSet<>(java.util.Arrays.asList(names));
		if (!taken.contains(base)) {
			return base;
		}
		int n = 1;
		while (taken.contains(base + n)) {
			n++;
		}
		return base + n;
	}

	/** The name without its last extension ("a/b.cej" gives "a/b"); a name without one is returned as it is. */
	public static String stripFileExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot > Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) ? name.substring(0, dot) : name;
	}

	/**
	 * Makes the names unique in place: a name equal to an earlier one gets the delimiter and the
	 * lowest number from 1 that makes it unique appended.
	 */
	public static void makeUniqueByNumber(String[] names, char delimiter) {
		makeUniqueByNumber(names, String.valueOf(delimiter));
	}

	public static void makeUniqueByNumber(String[] names, String delimiter) {
		java.util.Set<String> taken = new java.util.HashSet<>();
		for (int i = 0; i < names.length; i++) {
			if (!taken.add(names[i])) {
				int n = 1;
				while (taken.contains(names[i] + delimiter + n) || java.util.Arrays.asList(names).subList(i + 1, names.length).contains(names[i] + delimiter + n)) {
					n++;
				}
				names[i] = names[i] + delimiter + n;
				taken.add(names[i]);
			}
		}
	}

	/** The shared instance of the text (names are compared often). */
	public static String intern(String text) {
		return text == null ? null : text.intern();
	}

	/** The name, or the name with the lowest number appended (separated by a space when spaced) that is not taken. */
	public static String makeUniqueByNumber(String base, java.util.Set<String> names, boolean spaced) {
		if (!names.contains(base))
			return base;
		for (int i = 1;; i++) {
			String candidate = base + (spaced ? " " : "") + i;
			if (!names.contains(candidate))
				return candidate;
		}
	}

	public static String makeUniqueByNumber(String base, String[] names, boolean spaced) {
		return makeUniqueByNumber(base, new java.util.HashSet<>(java.util.Arrays.asList(names)), spaced);
	}

	/** The items' texts between prefix and suffix, separated by separator (a class gives its simple name). */
	public static String toString(String prefix, String separator, String suffix, Object[] items) {
		final StringBuilder b = new StringBuilder(prefix);
		for (int i = 0; i < items.length; i++) {
			if (i > 0) b.append(separator);
			b.append(items[i] instanceof Class ? ((Class<?>) items[i]).getSimpleName() : String.valueOf(items[i]));
		}
		return b.append(suffix).toString();
	}

	/** The extension after the last dot of the name, "" without one. */
	public static String getFileExtensionWithoutDot(String name) {
		final String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		final int dot = base.lastIndexOf('.');
		return dot < 0 ? "" : base.substring(dot + 1);
	}

	/** The width of the text in the control's font. */
	public static int getStringWidthInPixels(String text, org.eclipse.swt.widgets.Control control) {
		org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(control);
		try {
			gc.setFont(control.getFont());
			return gc.textExtent(text).x;
		} finally {
			gc.dispose();
		}
	}

	/** An array as "[a, b, c]". */
	public static String toString(double[] values) {
		return java.util.Arrays.toString(values);
	}

	public static String toString(boolean[] values) {
		return java.util.Arrays.toString(values);
	}

	public static String toString(String[] values) {
		return java.util.Arrays.toString(values);
	}

	/** How often c occurs in s. */
	public static int count(String s, char c) {
		int n = 0;
		for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
		return n;
	}
}
