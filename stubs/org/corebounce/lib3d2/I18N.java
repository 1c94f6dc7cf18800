// Stand-in for the host renderer's texts, written from the plug-in's calls: each constant's text is its key (no
// bundle is shipped with the stand-in).
package org.corebounce.lib3d2;

public enum I18N {
	DISABLE_HIGHLIGHT, VIEW_SETTINGS;

	public String value() {
		return name();
	}
}
