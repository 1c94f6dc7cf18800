// Stand-in for the host's 3D tool framework, written from the plug-in's calls: the dispatcher of a scene, selecting
// through the scene UI's selector (so selections can be undone).
package org.corebounce.lib3d2.ui.tools;

import java.util.Collection;

import org.corebounce.ui.hid.ITarget;

import com.talmetra.cemodel.ICEModelUI;

public abstract class AdvancedToolDispatcher<T> extends AbstractToolDispatcher<T> {
	private final Object ui;

	protected AdvancedToolDispatcher(T model, Object ui) {
		super(model);
		this.ui = ui;
	}

	@Override
	public void setModelSelection(Collection<?> objects, ITarget.SelectionMode mode) {
		Selector selector = ui instanceof ICEModelUI ? ((ICEModelUI) ui).getSelector() : null;
		if (selector != null) selector.setModelSelection(objects, mode);
		else super.setModelSelection(objects, mode);
	}
}
