// Stand-in for the host renderer's buffers, written from the plug-in's calls.
package org.corebounce.lib3d2.buffers;

import java.util.Collection;

/** Gives the buffer objects a scene draws from its buffers. */
public interface IC3DBufferObjectProvider {
	void getBufferObjects(Collection<IC3DBufferObject> bufferObjects);
}
