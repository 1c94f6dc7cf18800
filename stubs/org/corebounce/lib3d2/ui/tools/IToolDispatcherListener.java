// Stand-in for the host's 3D tool framework, written from the plug-in's calls: hears of a dispatcher's tools and options.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolOptionRow;

public interface IToolDispatcherListener {
	/** The active tools, highest priority first. */
	void toolsChanged(ITool[] tools);

	void toolOptionsChanged(ITool tool);

	void toolOptionChanged(ITool tool, IToolOptionRow row);
}
