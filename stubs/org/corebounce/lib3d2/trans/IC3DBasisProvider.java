// Stand-in for the host renderer's coordinate-system types, written from the plug-in's calls.
package org.corebounce.lib3d2.trans;

public interface IC3DBasisProvider {
	/** Which axes and origin a transform uses: the world's, the object's, or a custom system's. */
	enum ReferenceSystemMode { WORLD, OBJECT, CUSTOM }
}
