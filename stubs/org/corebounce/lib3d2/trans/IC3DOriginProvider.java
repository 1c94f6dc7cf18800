// Stand-in for the host's 3D scene-graph types, written from the plug-in's calls.
package org.corebounce.lib3d2.trans;

public interface IC3DOriginProvider {
	C3DOrigin getOrigin();
}
