// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import org.corebounce.lib3d2.C3DColor;

/** A scene element that can be given a display color; the color counts only while the element is colored. */
public interface IColor {
	/** The color while colored, else null. */
	C3DColor getColor();

	/** The stored color, whether or not the element is colored. */
	C3DColor getColorNoFlag();

	void setColor(C3DColor color);

	boolean isColored();

	void setColored(boolean colored);
}
