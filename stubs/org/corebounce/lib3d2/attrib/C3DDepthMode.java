// Stand-in for the host renderer's depth-test node, written from the plug-in's calls.
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.C3DINode;

public class C3DDepthMode extends C3DINode {
	private final boolean depthTest;

	public C3DDepthMode(boolean depthTest) {
		super("depthMode");
		this.depthTest = depthTest;
	}

	public boolean isDepthTest() { return depthTest; }
}
