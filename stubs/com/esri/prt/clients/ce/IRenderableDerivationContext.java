// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.IC3DObject;

/** A derivation context whose generated model is shown in the 3D views. */
public interface IRenderableDerivationContext extends IC3DObject {

	/** The derivable the context was generated for, or null. */
	IDerivable getDerivable();

	/** Frees the generated model. */
	void dispose();
}
