// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attribute functions of a layer, by name: each gives a value for a point of the x-z plane (in the stand-in a
 * value set for the whole layer).
 */
public class CEAttribute {
	/** The look-up table of the attribute functions made for layers (cleared when a scene's UI goes). */
	public static final Map<CELayer, CEAttribute> wrapper = new java.util.WeakHashMap<>();

	private final CELayer layer;
	private final Map<String, Object> attributes = new LinkedHashMap<>();

	public CEAttribute(CELayer layer) {
		this.layer = layer;
	}

	public CELayer getLayer() {
		return layer;
	}

	/** The attributes by name (values: Double, Boolean or String). */
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public boolean hasAttribute(CGABackendInfo.Type type, String name) {
		Object v = attributes.get(name);
		return type == CGABackendInfo.Type.FLOAT ? v instanceof Number
				: type == CGABackendInfo.Type.BOOL ? v instanceof Boolean : type == CGABackendInfo.Type.STR && v instanceof String;
	}

	/** Moves the point (x, z) into the extent the functions are defined on: the stand-in's cover the whole plane. */
	public void clampXZ(float[] xz) {
	}

	/** The value of the float attribute at (x, z); null when the layer has no such attribute. */
	public Double getFloatAttribute(String name, CEAttributeLayer<?> layer, float x, float z) {
		Object v = attributes.get(name);
		return v instanceof Number ? ((Number) v).doubleValue() : null;
	}
}
