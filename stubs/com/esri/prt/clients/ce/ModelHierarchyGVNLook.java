// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import org.corebounce.graph.GVNLook;
import org.corebounce.lib3d2.C3DColor;

/** The colors of the model hierarchy graph. */
public class ModelHierarchyGVNLook extends GVNLook {
	public ModelHierarchyGVNLook() {
		nodeColor = new C3DColor(0.75f, 0.8f, 0.9f);
	}
}
