// Stand-in for the host renderer's transform of the tools' 3D user interface, written from the plug-in's calls: an
// origin and basis (the reference system) and a translation, rotation (degrees about x, y, z) and scale in that basis.
package org.corebounce.lib3d2.trans;

import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;

public class C3DUI3DTransform {
	private final Vector3Df origin = new Vector3Df();
	private final Matrix4x4f basis = new Matrix4x4f();
	private final Vector3Df t = new Vector3Df(), r = new Vector3Df(), s = new Vector3Df(1, 1, 1);

	public Vector3Df t() { return t; }
	public Vector3Df r() { return r; }
	public Vector3Df s() { return s; }

	public void t(Vector3Df v) { t.set(v); }
	public void r(Vector3Df v) { r.set(v); }
	public void s(Vector3Df v) { s.set(v); }

	public Vector3Df getOrigin() { return origin; }
	public Matrix4x4f getBasis() { return basis; }

	public void setOrigin(Vector3Df o) { origin.set(o); }
	public void setBasis(Matrix4x4f b) { basis.set(b); }

	/** The origin moved by the translation (in the basis' axes). */
	public Vector3Df getOriginWithTr() {
		return origin.add(basis.transformDirection(t));
	}

	/** No translation, rotation or scale. */
	public void resetTRS() {
		t.set(0, 0, 0);
		r.set(0, 0, 0);
		s.set(1, 1, 1);
	}
}
