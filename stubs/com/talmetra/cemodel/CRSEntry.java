// Stand-in for the host's scene model, written from the plug-in's calls: a stored coordinate system.
package com.talmetra.cemodel;

import java.util.Collections;

/** A named custom reference system stored with a scene: the system carries the entry's name. */
public class CRSEntry extends CEObjectSet {
	private final CustomReferenceSystem crs;

	public CRSEntry(CEModel model, String name, CustomReferenceSystem crs) {
		super(model, name, Collections.emptyList());
		this.crs = crs;
		crs.setName(name);
	}

	@Override
	void setName(String name) {
		super.setName(name);
		crs.setName(name);
	}

	public CustomReferenceSystem getCRS() {
		return crs;
	}
}
