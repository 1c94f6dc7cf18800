// Stand-in for the host's 3D tool framework, written from the plug-in's calls: the dispatcher of a plain viewport (no
// scene selection), its events coming from that viewport.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.lib3d2.IC3DRenderHost;

public class BasicToolDispatcher extends AbstractToolDispatcher<Object> {
	public BasicToolDispatcher(IC3DRenderHost host) {
		super(host);
		setC3DContext(host.getC3DContext());
	}
}
