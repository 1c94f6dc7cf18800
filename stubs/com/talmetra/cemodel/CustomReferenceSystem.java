// Stand-in for the host's scene model (a reference system with its own axes and origin), written from the plug-in's calls.
package com.talmetra.cemodel;

import org.corebounce.lib3d2.trans.IC3DBasisProvider;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;

public class CustomReferenceSystem extends ReferenceSystem {
	private final Matrix4x4f basis = new Matrix4x4f();
	private final Vector3Df origin = new Vector3Df();

	/** A temporary system (no name). */
	public CustomReferenceSystem() {
		this(null);
	}

	public CustomReferenceSystem(String name) {
		super(name);
	}

	public CustomReferenceSystem setBasis(Matrix4x4f b) {
		basis.set(b);
		basis.m[3] = basis.m[7] = basis.m[11] = 0;
		return this;
	}

	/** Sets the origin (null: the render origin). */
	public CustomReferenceSystem setOrigin(Vector3Df o) {
		origin.set(o != null ? o : new Vector3Df());
		return this;
	}

	@Override public Matrix4x4f getBasis() { return basis.copy(); }
	@Override public Vector3Df getOrigin() { return origin.vec(); }
	@Override public IC3DBasisProvider.ReferenceSystemMode getMode() { return IC3DBasisProvider.ReferenceSystemMode.CUSTOM; }
	@Override public boolean hasReposition() { return true; }

	@Override
	void relocate(float dx, float dy, float dz) {
		origin.subEq(new Vector3Df(dx, dy, dz));
	}

	/** Equal axes and origin. */
	@Override
	public boolean equals(Object o) {
		return o instanceof CustomReferenceSystem && ((CustomReferenceSystem) o).basis.equals(basis) && ((CustomReferenceSystem) o).origin.equals(origin);
	}

	@Override
	public int hashCode() {
		return basis.hashCode() * 31 + origin.hashCode();
	}
}
