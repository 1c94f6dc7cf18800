// Stand-in for the host renderer's onscreen provider, written from the plug-in's calls.
package org.corebounce.lib3d2;

public interface IC3DOnscreenProvider {
	C3DOnscreen getOnscreen();
}
