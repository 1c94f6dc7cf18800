// Stand-in for the host's 3D tool framework, written from the plug-in's calls: the tool showing the handles of the
// selected shapes (switched on and off through its persistence); the stand-in renderer shows no handles.
package org.corebounce.lib3d2.ui.tools;

public class HandleTool extends AbstractTool<Object> {
}
