// Stand-in for the host's rule language, written from the plug-in's calls.
package com.talmetra.lang.cga.ast;

import org.corebounce.swt.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/** Rule signatures as shown in the UI. */
public final class SignatureEx {
	private SignatureEx() {}

	/** The rule language's icon of this name (e.g. "currentRule"), made once and kept. */
	public static Image getImage(String name) {
		return ImageRegistry.getPluginImage("com.talmetra.lang.cga", "icons/" + name + ".png");
	}
}
