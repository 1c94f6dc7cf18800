// Stand-in for the host's tool handles, written from the plug-in's calls: a scale handle.
package org.corebounce.lib3d2.ui3d;

public class UI3DScaleHandle extends UI3DAbstractAffineHandle {
	private final UI3DMoveAxis moveAxis;

	public UI3DScaleHandle(UI3DMoveAxis axis) {
		super(Kind.SCALE, axis.index);
		moveAxis = axis;
	}

	public UI3DMoveAxis getAxis() {
		return moveAxis;
	}
}
