// Stand-in for the host renderer's guide line display, written from the plug-in's calls: the guide's line and what it
// shows (snap highlight, projection, extension).
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public class AdHocGuide {
	private Line3Df mainLine;
	private Line3Df projection;
	private Vector3Df snapExtension;
	private boolean snapColor;

	public AdHocGuide(Vector3Df p0, Vector3Df p1) {
		mainLine = new Line3Df(p0, p1);
	}

	public Line3Df getMainLine() { return mainLine; }

	public void setMainLine(Vector3Df p0, Vector3Df p1) {
		mainLine = new Line3Df(p0, p1);
	}

	public void setProjection(Vector3Df p0, Vector3Df p1) {
		projection = new Line3Df(p0, p1);
	}

	public void resetProjection() { projection = null; }
	public Line3Df getProjection() { return projection; }

	public void setUseSnapColor() { snapColor = true; }
	public boolean isUsingSnapColor() { return snapColor; }

	public void setSnapExtension(Vector3Df p) { snapExtension = p == null ? null : p.vec(); }
	public Vector3Df getSnapExtension() { return snapExtension; }

	/** Back to the plain look (no snap highlight or extension). */
	public void resetSnap() {
		snapColor = false;
		snapExtension = null;
	}
}
