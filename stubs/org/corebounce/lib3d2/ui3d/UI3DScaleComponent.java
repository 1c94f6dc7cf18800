// Stand-in for the host's tools' 3D user interface, written from the plug-in's calls: scale handles (x, y, z, uniform).
package org.corebounce.lib3d2.ui3d;

public class UI3DScaleComponent extends UI3DAffineTransformComponent {
	public UI3DScaleComponent() {
		for (UI3DMoveAxis a : UI3DMoveAxis.values()) addHandle(new UI3DScaleHandle(a));
	}
}
