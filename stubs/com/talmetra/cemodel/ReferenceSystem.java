// Stand-in for the host's scene model (a reference system: axes and origin that transforms use), written from the
// plug-in's calls. The world and object systems sit at the render origin; for transforms, a system not placed by the
// user puts its origin at the centre of what is transformed.
package com.talmetra.cemodel;

import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.trans.IC3DBasisProvider;
import org.corebounce.lib3d2.ui3d.UI3DRoot;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;

public abstract class ReferenceSystem extends ReferenceSystemProvider {
	private String name;

	protected ReferenceSystem(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Stores the system under name (a CRS entry of a scene names it). */
	void setName(String name) {
		this.name = name;
	}

	public abstract IC3DBasisProvider.ReferenceSystemMode getMode();

	/** A system made by the tools and not stored under a name. */
	public boolean isTemporary() {
		return name == null;
	}

	/** Whether the origin was placed by the user (not following the selection). */
	public boolean hasReposition() {
		return false;
	}

	public void resetReposition() {}

	void relocate(float dx, float dy, float dz) {}

	/** The origin and axes for transforming the bound objects of state (each about its own centre: individually). */
	public UI3DRoot.ReferenceSystemInfo getReferenceSystemInfo(MutableObjectsState state, boolean individually) {
		Vector3Df origin = hasReposition() ? getOrigin() : center(state);
		if (state != null) state.setIndividualOrigin(individually ? origin : null);
		return new UI3DRoot.ReferenceSystemInfo(origin, getBasis(state));
	}

	protected Matrix4x4f getBasis(MutableObjectsState state) {
		return getBasis();
	}

	/** The centre of the bounding box of the state's vertices (else its fallback origin, else zero). */
	static Vector3Df center(MutableObjectsState state) {
		if (state == null) return new Vector3Df();
		float[] v = state.getStartVertices();
		if (v.length < 3) return state.getFallbackOrigin() != null ? state.getFallbackOrigin().vec() : new Vector3Df();
		float[] min = { v[0], v[1], v[2] }, max = { v[0], v[1], v[2] };
		for (int i = 0; i + 2 < v.length; i += 3)
			for (int k = 0; k < 3; k++) {
				min[k] = Math.min(min[k], v[i + k]);
				max[k] = Math.max(max[k], v[i + k]);
			}
		return new Vector3Df((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2);
	}

	@Override
	public String toString() {
		return name;
	}

	/** The world axes at the centre of the selection. */
	static final class WorldSystem extends ReferenceSystem {
		WorldSystem() {
			super("World");
		}

		@Override public IC3DBasisProvider.ReferenceSystemMode getMode() { return IC3DBasisProvider.ReferenceSystemMode.WORLD; }
		@Override public Matrix4x4f getBasis() { return new Matrix4x4f(); }
		@Override public Vector3Df getOrigin() { return new Vector3Df(); }
	}

	/** The axes of the lead object at the centre of the selection. */
	static final class ObjectSystem extends ReferenceSystem {
		ObjectSystem() {
			super("Object");
		}

		/** The lead object's axes as last asked for with a state (the world axes before and without one). */
		private Matrix4x4f leadBasis = new Matrix4x4f();

		@Override public IC3DBasisProvider.ReferenceSystemMode getMode() { return IC3DBasisProvider.ReferenceSystemMode.OBJECT; }
		@Override public Matrix4x4f getBasis() { return leadBasis.copy(); }
		@Override public Vector3Df getOrigin() { return new Vector3Df(); }

		@Override
		protected Matrix4x4f getBasis(MutableObjectsState state) {
			IC3DMutableObject[] objects = state == null ? new IC3DMutableObject[0] : state.getBoundObjects();
			leadBasis = objects.length > 0 ? objects[0].getBasisTransformation() : new Matrix4x4f();
			return getBasis();
		}
	}
}
