// Stand-in for the host's tools' 3D user interface, written from the plug-in's calls: the handles of the reference
// system tool (a snapping move handle and rotate handles).
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.snapper.SnapTargets;

public class ToolCSComponent extends UI3DComponent {
	public ToolCSComponent(SnapTargets targets) {
		snapTargets = targets;
		addHandle(new MoveSnapHandle(targets));
		for (UI3DRotateAxis a : UI3DRotateAxis.values()) addHandle(new RotateSnapHandle(a));
	}
}
