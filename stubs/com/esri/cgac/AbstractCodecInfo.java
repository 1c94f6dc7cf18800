// Stand-in for the host's codec descriptions, written from the plug-in's calls.
package com.esri.cgac;

/** What a codec (an encoder or decoder of the procedural runtime) reads or writes. */
public abstract class AbstractCodecInfo {
	public enum ContentType {
		CT_UNDEFINED, CT_GEOMETRY, CT_MATERIAL, CT_TEXTURE, CT_SHADOW, CT_INITIALSHAPE, CT_ATTRIBUTES
	}

	private final String id, name, description;
	private final ContentType contentType;

	protected AbstractCodecInfo(String id, String name, String description, ContentType contentType) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.contentType = contentType;
	}

	public String getID() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public ContentType getContentType() {
		return contentType;
	}

	protected String getName() {
		return name;
	}
}
