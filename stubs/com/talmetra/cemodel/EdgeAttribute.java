// Stand-in for the host's scene model, written from the plug-in's calls: the per-edge attributes of street shapes.
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;

/** An attribute stored per edge of a shape, as an array under "/ce/street/" + its name. */
public enum EdgeAttribute {
	STREET_WIDTH("streetWidth", CGABackendInfo.SimpleType.FLOAT),
	SIDEWALK_WIDTH_LEFT("sidewalkWidthLeft", CGABackendInfo.SimpleType.FLOAT),
	SIDEWALK_WIDTH_RIGHT("sidewalkWidthRight", CGABackendInfo.SimpleType.FLOAT);

	private final String jsonName;
	private final CGABackendInfo.SimpleType type;

	EdgeAttribute(String jsonName, CGABackendInfo.SimpleType type) {
		this.jsonName = jsonName;
		this.type = type;
	}

	public String getJsonName() {
		return jsonName;
	}

	public CGABackendInfo.SimpleType getType() {
		return type;
	}

	/** The attribute holding the values of all edges. */
	public String getArrayKey() {
		return "/ce/street/" + jsonName;
	}
}
