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

	@Override
	public String toString() {
		return description;
	}
}
