// Stand-in for the host renderer's graph (street network) element, written from the plug-in's calls.
package org.corebounce.lib3d2;

public interface IC3DGraphElement extends IC3DIntersectableObject {
}
