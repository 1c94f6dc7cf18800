// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

public class SceneCoordSysDisplay {
	private static volatile String units = "m";

	/** The length units positions in the scene are shown in. */
	public static String getUnits() {
		return units;
	}

	public static void setUnits(String newUnits) {
		units = newUnits;
	}
}
