// Stand-in for the host's change-notification framework, written from the plug-in's calls.
package org.corebounce.adapters;

import java.util.Collection;

/** Receives the changes of a {@link ChangeCore}: addChange records, commitChanges applies. */
public interface IChangeUnit<T> {
	boolean addChange(ChangeCore.Change change, T root, Object currentNode, Collection<?> staticChildElements);

	void commitChanges();
}
