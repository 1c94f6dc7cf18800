// Stand-in for the host framework's UI helpers, written from the plug-in's calls.
package org.corebounce.ui;

import java.util.List;

/** A selected element that stands for other objects: it appends them to the list. */
public interface ISubstitutable {
	void getSubstitutedObjects(List<Object> result);
}
