// Stand-in for the host renderer's texts, written from the plug-in's calls.
package org.corebounce.lib3d2;

public enum I18N {
	DISABLE_HIGHLIGHT("Disable highlight"), VIEW_SETTINGS("View settings");

	private final String text;

	I18N(String text) {
		this.text = text;
	}

	public String value() {
		return text;
	}
}
