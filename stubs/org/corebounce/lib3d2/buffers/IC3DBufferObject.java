// Stand-in for the host renderer, written from the plug-in's calls: an object drawn from GPU buffers (static, or
// dynamic while being edited).
package org.corebounce.lib3d2.buffers;

public interface IC3DBufferObject {
	/** A buffer object whose change also changes others (e.g. a node and its edges): it adds those. */
	interface IAdditionalUpdateObjects {
		void addUpdateObjects(org.corebounce.adapters.ChangeCore.Change change, java.util.Set<IC3DBufferObject> objects);
	}

}
