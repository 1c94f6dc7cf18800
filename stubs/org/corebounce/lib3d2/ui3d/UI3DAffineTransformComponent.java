// Stand-in for the host's tools' 3D user interface, written from the plug-in's calls: the handles of a transform tool.
package org.corebounce.lib3d2.ui3d;

public class UI3DAffineTransformComponent extends UI3DComponent {
}
