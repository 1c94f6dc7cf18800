// Stand-in for the host renderer's leaf scene-graph node, written from the plug-in's calls.
package org.corebounce.lib3d2;

public abstract class C3DLeaf extends C3DNode {
	protected C3DLeaf(String name) {
		super(name);
	}
}
