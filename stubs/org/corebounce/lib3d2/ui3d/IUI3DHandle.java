// Stand-in for the host's tool handles (3D user interface), written from the plug-in's calls.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.ui.hid.UIVector;

public interface IUI3DHandle {
	/** The pick distance of the pointer to the handle (smaller is better), Float.MAX_VALUE when not hit. */
	float intersects(C3DContext context, AbstractToolDispatcher<?> td, UIVector position, float best);

	void setSelected(C3DContext context, AbstractToolDispatcher<?> td, boolean selected);

	void begin(C3DContext context, AbstractToolDispatcher<?> td, UIVector position);

	void drag(C3DContext context, AbstractToolDispatcher<?> td, UIVector position);

	void end(C3DContext context, AbstractToolDispatcher<?> td, UIVector position);

	void cancel(C3DContext context, AbstractToolDispatcher<?> td);

	C3DNode getRenderNode();
}
