// Stand-in for the host renderer, written from the plug-in's calls: an object holding a buffer geometry (e.g. a shape).
package org.corebounce.lib3d2.buffers;

public interface IC3DGeometryContainer {
	C3DBufferGeometry getGeometry();
}
