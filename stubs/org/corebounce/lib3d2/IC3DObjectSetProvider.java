// Stand-in for the host renderer, written from the plug-in's calls: what holds the pickable objects of a scene.
package org.corebounce.lib3d2;

public interface IC3DObjectSetProvider {
	C3DObjectSet getC3DObjectSet();
}
