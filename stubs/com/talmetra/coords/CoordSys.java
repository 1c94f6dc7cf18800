// Stand-in for the host's coordinate systems, written from the plug-in's calls: a coordinate system known by its
// description (a name or a WKT text).
package com.talmetra.coords;

public class CoordSys {
	private final String description;

	public CoordSys(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/** "AUTH:CODE" of the description (given as such, or the last AUTHORITY of a WKT text, or a proj4 +init); else null. */
	public String getAuthorityAndCode() {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*([A-Za-z]+):(\\w+)\\s*$").matcher(description);
		if (m.find())
			return m.group(1).toUpperCase(java.util.Locale.ROOT) + ":" + m.group(2);
		m = java.util.regex.Pattern.compile("(?:AUTHORITY\\[\\s*\"([^\"]+)\"\\s*,\\s*\"([^\"]+)\"\\s*\\]\\s*\\]\\s*$|\\+init=(\\w+):(\\w+))").matcher(description);
		if (m.find())
			return m.group(1) != null ? m.group(1) + ":" + m.group(2) : m.group(3).toUpperCase(java.util.Locale.ROOT) + ":" + m.group(4);
		return null;
	}

	/** The name of a WKT text (its first quoted string), else the description. */
	public String getLabel() {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*[A-Z_]+\\[\\s*\"([^\"]*)\"").matcher(description);
		return m.find() ? m.group(1) : description.trim();
	}

	@Override
	public String toString() {
		return description;
	}
}
