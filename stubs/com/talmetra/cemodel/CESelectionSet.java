// Stand-in for the host's scene model, written from the plug-in's calls: a stored selection.
package com.talmetra.cemodel;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** A stored selection of a scene. */
public class CESelectionSet extends CEObjectSet {
	public CESelectionSet(CEModel model, String name, Object[] objects) {
		super(model, name, Arrays.asList(objects));
	}

	/** All stored members, also those no longer in the scene. */
	public Collection<Object> getAllObjects() {
		return getAllMembers();
	}

	/** Whether the set holds exactly the given objects. */
	public boolean equalsObjects(Set<?> objects) {
		return new HashSet<Object>(getAllMembers()).equals(objects);
	}
}
