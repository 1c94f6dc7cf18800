// Stand-in for the host renderer's render host (a canvas showing a context), written from the plug-in's calls.
package org.corebounce.lib3d2;

import org.corebounce.threads.Exec;

public interface IC3DRenderHost {
	C3DContext getC3DContext();

	void doRedraw(Exec mode);
}
