// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import org.corebounce.adapters.ListAdapter;

/** An attribute object whose attributes come in lists (e.g. one per rule file and import). */
public interface IAttributeSourceProvider extends IAttributeObject {
	int getNumAttributeLists();

	ListAdapter<? extends IAttributeSourceRow> getAttributeList(int index);

	/** The attribute list the inspector shows for the index. */
	default ListAdapter<? extends IAttributeSourceRow> getAttributeListForInspector(int index) {
		return getAttributeList(index);
	}

	/** Where attributes are sampled for the object: the centre of its bounds on the ground (y = 0). */
	default org.corebounce.math.Vector3Df getSamplingPosXZ() {
		org.corebounce.lib3d2.C3DBoundingBox bb = this instanceof org.corebounce.lib3d2.IC3DObject ? ((org.corebounce.lib3d2.IC3DObject) this).getBoundingBox() : null;
		return bb == null || bb.isEmpty() ? new org.corebounce.math.Vector3Df() : new org.corebounce.math.Vector3Df(bb.getCenterX(), 0, bb.getCenterZ());
	}
}
