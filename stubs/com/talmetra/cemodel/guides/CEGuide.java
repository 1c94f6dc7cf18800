// Stand-in for the host's scene model (a guide line), written from the plug-in's calls.
package com.talmetra.cemodel.guides;

import org.corebounce.lib3d2.AdHocGuide;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.math.Vector3Df;

public class CEGuide {
	private final AdHocGuide ui;

	public CEGuide(Vector3Df p0, Vector3Df p1) {
		ui = new AdHocGuide(p0, p1);
	}

	public Line3Df getLine() {
		return ui.getMainLine();
	}

	/** What the viewport shows of the guide. */
	public AdHocGuide getUI() {
		return ui;
	}
}
