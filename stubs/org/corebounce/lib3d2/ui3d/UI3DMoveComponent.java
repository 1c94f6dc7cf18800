// Stand-in for the host's tools' 3D user interface, written from the plug-in's calls: move handles (x, y, z, free snapping).
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.snapper.SnapTargets;

public class UI3DMoveComponent extends UI3DAffineTransformComponent {
	public UI3DMoveComponent() {
		snapTargets = new SnapTargets().snapToAll().allowDisable();
		for (UI3DMoveAxis a : new UI3DMoveAxis[] { UI3DMoveAxis.X, UI3DMoveAxis.Y, UI3DMoveAxis.Z })
			addHandle(new UI3DSnapMoveHandle(snapTargets, a));
		addHandle(new UI3DSnapMoveHandle(snapTargets));
	}
}
