// Stand-in for the host renderer's scene-graph object, written from the plug-in's calls.
package org.corebounce.lib3d2;

public interface IC3DObject {
	/** The object's bounds in render coordinates, or null while it has none. */
	C3DBoundingBox getBoundingBox();
}
