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

	/** The label of the list the inspector shows for the index: a rule file's own list its file name, an import's list its import name. */
	default String getAttributeListLabel(int index) {
		ListAdapter<?> list = getAttributeListForInspector(index);
		if (!(list instanceof com.talmetra.cga.CGAAttributeList))
			return String.valueOf(list);
		String prefix = ((com.talmetra.cga.CGAAttributeList) list).getFullPrefix();
		return prefix.isEmpty() ? ((com.talmetra.cga.CGAAttributeList) list).getRuleFile().getName() : prefix.substring(prefix.lastIndexOf('.') + 1);
	}

	/** Where attributes are sampled for the object: the centre of its bounds on the ground (y = 0). */
	default org.corebounce.math.Vector3Df getSamplingPosXZ() {
		org.corebounce.lib3d2.C3DBoundingBox bb = this instanceof org.corebounce.lib3d2.IC3DObject ? ((org.corebounce.lib3d2.IC3DObject) this).getBoundingBox() : null;
		return bb == null || bb.isEmpty() ? new org.corebounce.math.Vector3Df() : new org.corebounce.math.Vector3Df(bb.getCenterX(), 0, bb.getCenterZ());
	}
}
