// Stand-in for the host framework's SVG theming choice, written from the plug-in's calls.
package org.corebounce.swt;

public enum SVGTheming {
	NONE, SYSTEM_LIGHT_DARK
}
