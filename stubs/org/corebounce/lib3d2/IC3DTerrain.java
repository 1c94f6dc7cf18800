// Stand-in for the host renderer's terrain, written from the plug-in's calls.
package org.corebounce.lib3d2;

public interface IC3DTerrain extends IC3DIntersectableObject {
}
