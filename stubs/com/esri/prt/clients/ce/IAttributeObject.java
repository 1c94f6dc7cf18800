// Stand-in for the host's procedural runtime client, written from the plug-in's calls.
package com.esri.prt.clients.ce;

import java.util.UUID;

/** An object of the scene that attributes are stored for, by its id and sub-object index. */
public interface IAttributeObject {
	UUID getUUID();

	int getSubObjId();

	Object getContainer();
}
