// Stand-in for the host's tool handles, written from the plug-in's calls: a rotate handle of the reference system tool.
package org.corebounce.lib3d2.ui3d;

public class RotateSnapHandle extends UI3DAbstractAffineHandle {
	public RotateSnapHandle(UI3DRotateAxis axis) {
		super(Kind.ROTATE, axis.index);
	}
}
