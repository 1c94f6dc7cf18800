// Stand-in for the host's tools' 3D user interface, written from the plug-in's calls: rotate handles (x, y, z); with
// discrete angles on (inverted by the alternative key) rotations go in steps of 15 degrees.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.ui.hid.ITarget;

public class UI3DRotateComponent extends UI3DAffineTransformComponent {
	public static final float DISCRETE_ANGLE_STEP = 15;

	private boolean discreteAngles;

	public UI3DRotateComponent() {
		for (UI3DRotateAxis a : UI3DRotateAxis.values()) addHandle(new RotateSnapHandle(a));
	}

	public boolean isDiscreteAnglesEnabled(ITarget.IToolOptions options) {
		return discreteAngles != (options != null && options.isAlternative());
	}

	public void setDiscreteAnglesEnabled(boolean enabled) {
		discreteAngles = enabled;
		for (IUI3DHandle h : handles) ((UI3DAbstractAffineHandle) h).setRotationStep(enabled ? DISCRETE_ANGLE_STEP : 0);
	}
}
