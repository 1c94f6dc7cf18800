// Stand-in for the host's script object ids, written from the plug-in's calls: the id text a script gets for a
// scene object (its UUID, with the sub-object id after a colon where it has one).
package org.corebounce.script;

import java.util.UUID;

public final class JObjectId {
	private JObjectId() {}

	public static String toString(UUID uuid, int subObjId) {
		return subObjId < 0 ? uuid.toString() : uuid + ":" + subObjId;
	}
}
