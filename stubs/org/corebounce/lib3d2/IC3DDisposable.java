// Stand-in for the host renderer, written from the plug-in's calls: something holding renderer resources.
package org.corebounce.lib3d2;

import javax.media.opengl.GL4;

public interface IC3DDisposable {
	/** Frees the resources (gl may be null: no GL resources in the stand-in). */
	void dispose(GL4 gl);
}
