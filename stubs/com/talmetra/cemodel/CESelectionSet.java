// Stand-in for the host's scene model, written from the plug-in's calls: a stored selection.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/** A stored selection of a scene: its graph objects, shapes and models (not their derivables, components or layers). */
public class CESelectionSet extends CEObjectSet {
	public CESelectionSet(CEModel model, String name, Object[] objects) {
		super(model, name, Arrays.stream(objects).filter(o -> o instanceof ICELayerObject).collect(Collectors.toList()));
	}

	/** All stored members, also those no longer in the scene (a copy: the caller may change it). */
	public Collection<Object> getAllObjects() {
		return new ArrayList<>(getAllMembers());
	}

	/** Whether the set holds exactly the given objects. */
	public boolean equalsObjects(Set<?> objects) {
		return new HashSet<Object>(getAllMembers()).equals(objects);
	}
}
