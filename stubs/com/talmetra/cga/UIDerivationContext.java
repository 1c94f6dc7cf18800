// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;

/** The generated model of a derivable as the UI holds it. */
public class UIDerivationContext extends DerivationContext implements com.esri.prt.clients.ce.IRenderableDerivationContext {
	/** The geometry of a generated model part. */
	public static class C3DDummyGeometry extends org.corebounce.lib3d2.buffers.C3DGeometry {
		public C3DDummyGeometry(org.corebounce.lib3d2.IC3DObject superObject, float[] vertices, int[][] faces) {
			super(superObject, vertices, faces);
		}
	}

	public UIDerivationContext(IDerivable derivable, int generation) {
		super(derivable, generation);
	}

	private com.esri.prt.clients.ce.NativeRender render;
	private org.corebounce.lib3d2.C3DObjectSet objectSet;
	private long ibo, vbo;
	private org.corebounce.lib3d2.C3DBoundingBox aabb;
	private boolean disposed;

	/** A context of the source's derivable whose model the render shows among the object set's objects (selection goes to sp). */
	public UIDerivationContext(com.esri.prt.clients.ce.IDerivableSource source, IDerivable derivable, com.esri.prt.clients.ce.NativeRender render,
			com.talmetra.cemodel.CESelectionProvider sp, org.corebounce.lib3d2.C3DObjectSet objectSet) {
		this(derivable, 1);
		this.render = render;
		this.objectSet = objectSet;
	}

	/** Takes the generated model (its index and vertex buffer handles and bounds); ignored once disposed. */
	public synchronized void setModel(long ibo, long vbo, org.corebounce.lib3d2.C3DBoundingBox aabb) {
		if (disposed) return;
		this.ibo = ibo;
		this.vbo = vbo;
		this.aabb = aabb == null ? null : new org.corebounce.lib3d2.C3DBoundingBox(aabb);
		if (objectSet != null) objectSet.updateAll(java.util.Collections.singleton(this));
		if (render != null) render.getScene().redrawViews();
	}

	@Override public synchronized org.corebounce.lib3d2.C3DBoundingBox getBoundingBox() { return aabb; }

	@Override
	public synchronized void dispose() {
		disposed = true;
		ibo = vbo = 0;
		aabb = null;
	}

	/** The name scripts see: the label of the derivable it was generated from (its start rule if it has none). */
	public String getName() {
		return getDerivable() instanceof org.corebounce.caf.IAdaptableObject ? ((org.corebounce.caf.IAdaptableObject) getDerivable()).getLabel() : getStartRule();
	}

	/** The context an object stands for: itself, a derivable's generated model or that of a shape's first derivable (null if none). */
	public static UIDerivationContext fromObject(Object o) {
		if (o instanceof UIDerivationContext) return (UIDerivationContext) o;
		if (o instanceof com.esri.prt.clients.ce.IDerivableSource && !(o instanceof IDerivable)) {
			IDerivable[] derivables = ((com.esri.prt.clients.ce.IDerivableSource) o).getDerivables(false);
			o = derivables == null || derivables.length == 0 ? null : derivables[0];
		}
		if (o instanceof IDerivable && ((IDerivable) o).getDerivationContext() instanceof UIDerivationContext)
			return (UIDerivationContext) ((IDerivable) o).getDerivationContext();
		return null;
	}

	/** Adds the hits of the ray on the generated model's components (the stand-in generates no geometry: none). */
	public void snap(float[] frustumMat, org.corebounce.math.Vector3Df orig, org.corebounce.math.Vector3Df dir,
			org.corebounce.lib3d2.IC3DIntersectableObject.RayIntersectionResult result) {}
}
