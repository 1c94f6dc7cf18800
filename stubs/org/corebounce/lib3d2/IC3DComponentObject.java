// Stand-in for the host renderer's component (vertex, edge, face) of an object, written from the plug-in's calls.
package org.corebounce.lib3d2;

public interface IC3DComponentObject extends IC3DIntersectableObject {
	/** The object the component belongs to. */
	IC3DMutableObject getSuperObject();
}
