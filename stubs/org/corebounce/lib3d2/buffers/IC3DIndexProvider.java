// Stand-in for the host renderer, written from the plug-in's calls: an object with a drawing order index.
package org.corebounce.lib3d2.buffers;

public interface IC3DIndexProvider {
	int getIndex();
}
