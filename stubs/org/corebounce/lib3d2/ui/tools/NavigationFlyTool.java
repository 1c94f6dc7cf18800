// Stand-in for the host's 3D tool framework, written from the plug-in's calls: a camera navigation tool (fly).
package org.corebounce.lib3d2.ui.tools;

public class NavigationFlyTool extends AbstractTool<Object> {
}
