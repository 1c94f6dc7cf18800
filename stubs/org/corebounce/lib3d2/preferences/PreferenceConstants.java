// Stand-in for the host renderer's preference keys, written from the plug-in's calls.
package org.corebounce.lib3d2.preferences;

public final class PreferenceConstants {
	private PreferenceConstants() {}

	/** The coordinate system shown in the viewport's info display. */
	public static final String PS_DISPLAY_CS = "org.corebounce.lib3d2.displayCS";

	/** The viewport's background color. */
	public static final String PC_3D_BACKGROUND_COLOR = "org.corebounce.lib3d2.backgroundColor";

	/** The color objects are highlighted with. */
	public static final org.eclipse.swt.graphics.RGB HIGHLIGHT_COLOR = new org.eclipse.swt.graphics.RGB(255, 170, 0);
}
