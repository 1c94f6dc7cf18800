// Stand-in for the host's rule-application layer, written from the plug-in's calls.
package com.talmetra.cga;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;

/** The generated model of a derivable as the UI holds it. */
public class UIDerivationContext extends DerivationContext {
	/** The geometry of a generated model part. */
	public static class C3DDummyGeometry extends org.corebounce.lib3d2.buffers.C3DGeometry {
		public C3DDummyGeometry(org.corebounce.lib3d2.IC3DObject superObject, float[] vertices, int[][] faces) {
			super(superObject, vertices, faces);
		}
	}

	public UIDerivationContext(IDerivable derivable, int generation) {
		super(derivable, generation);
	}

	/** The context an object stands for: itself, or a derivable's generated model (null if none). */
	public static UIDerivationContext fromObject(Object o) {
		if (o instanceof UIDerivationContext) return (UIDerivationContext) o;
		if (o instanceof IDerivable && ((IDerivable) o).getDerivationContext() instanceof UIDerivationContext)
			return (UIDerivationContext) ((IDerivable) o).getDerivationContext();
		return null;
	}

	/** Adds the hits of the ray on the generated model's components (the stand-in generates no geometry: none). */
	public void snap(float[] frustumMat, org.corebounce.math.Vector3Df orig, org.corebounce.math.Vector3Df dir,
			org.corebounce.lib3d2.IC3DIntersectableObject.RayIntersectionResult result) {}
}
