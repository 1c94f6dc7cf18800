// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import java.util.LinkedHashSet;
import java.util.Set;

/** The street widths of a street shape are per-edge attributes under "/ce/street/". */
public final class StreetWidthUtils {
	private static final String PREFIX = "/ce/street/";

	private StreetWidthUtils() {
	}

	/** Drops the street-width attributes of the shape (e.g. when its edges change). */
	public static void removeStreetWidths(CEGeometry geometry) {
		CEModel model = geometry.getModel();
		if (model == null) {
			return;
		}
		CEObjectAttributeMap map = model.getAttributeMap();
		Set<String> names = map.getNames(geometry.getUUID(), geometry.getSubObjId(), new LinkedHashSet<String>(), PREFIX);
		for (String name : names) {
			map.removeNoUpdate(geometry, name);
		}
	}
}
