// Stand-in for the host's coordinate system factory, written from the plug-in's calls: accepts a description in
// AUTH:CODE, proj4 or WKT form.
package com.talmetra.coords;

public final class CoordSysFactory {
	public enum Format {
		/** The form is told from the text itself. */
		UNKNOWN
	}

	private CoordSysFactory() {}

	/** The coordinate system the description names; IllegalArgumentException when it is in none of the forms. */
	public static CoordSys getCoordinateSystem(Format format, String description) {
		if (description == null || !description.matches("(?s)\\s*([A-Za-z]+:\\w+|\\+proj=.*|[A-Z_]+\\[.*\\])\\s*"))
			throw new IllegalArgumentException("Unknown coordinate system: " + description);
		return new CoordSys(description.trim());
	}
}
