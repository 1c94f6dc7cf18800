// Stand-in for the host renderer's visibility filter, written from the plug-in's calls.
package org.corebounce.lib3d2;

public interface IC3DVisibilityFilter {
	boolean isVisible(IC3DObject object);
}
