// Stand-in for the host framework's inspector texts, written from the plug-in's calls.
package org.corebounce.inspectors;

public enum I18N {
	PREVIEW("Preview"), NO_PREVIEW_AVAILABLE("No preview available");

	private final String text;

	I18N(String text) {
		this.text = text;
	}

	public String value() {
		return text;
	}
}
