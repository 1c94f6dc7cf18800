// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import java.util.Collection;

/** Told when objects join or leave an inspector's input, or the inspected objects changed. */
public interface IMultiObjectListener<T> {
	void objectsAdded(InspectorInput<T> input, Collection<? extends T> objects);

	void objectsRemoved(InspectorInput<T> input, Collection<? extends T> objects);

	void objectsChanged(InspectorInput<T> input);
}
