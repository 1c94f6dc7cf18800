// Stand-in for the host's tool handles, written from the plug-in's calls: base of a handle.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;

public abstract class UI3DAbstractHandle implements IUI3DHandle {
	protected boolean selected;
	protected boolean visible = true;

	@Override
	public void setSelected(C3DContext context, AbstractToolDispatcher<?> td, boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() { return selected; }

	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isVisible() { return visible; }
}
