// Stand-in for the host's 3D scene-graph types, written from the plug-in's calls.
package org.corebounce.lib3d2.trans;

/** Told when the origin it is registered with moves. */
public interface IC3DRelocatable {
	void relocate(double dx, double dy, double dz);
}
