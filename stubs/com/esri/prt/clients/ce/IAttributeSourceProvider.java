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
}
