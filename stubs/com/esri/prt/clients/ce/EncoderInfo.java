// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import org.corebounce.swt.ImageRegistry;

import com.esri.cgac.AbstractCodecInfo;

/** The description of an encoder (an export format of the procedural runtime). */
public class EncoderInfo extends AbstractCodecInfo {
	private final ImageRegistry.ImageSet iconSet;

	public EncoderInfo(String id, String name, String description, ContentType contentType, ImageRegistry.ImageSet iconSet) {
		super(id, name, description, contentType);
		this.iconSet = iconSet;
	}

	public String getEncoderName() {
		return getName();
	}

	public ImageRegistry.ImageSet getIconSet() {
		return iconSet;
	}
}
