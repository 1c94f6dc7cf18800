// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

/** The description of a decoder (a format the procedural runtime reads) with the MIME types it reads, ';'-separated. */
public class DecoderInfo extends AbstractCodecInfo {
	private final String mimeTypes;

	public DecoderInfo(String id, String name, String description, ContentType contentType, String mimeTypes) {
		super(id, name, description, contentType);
		this.mimeTypes = mimeTypes;
	}

	public String getMIMETypes() {
		return mimeTypes;
	}
}
