// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;

/** Resolves the paths an object's fields hold (e.g. a rule file) to workspace resources, and back. */
public interface IPathResolver {
	IResource resolve(String pathOrUrl);

	IContainer defaultContainer();

	String toString(IResource resource);
}
