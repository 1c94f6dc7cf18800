/*
 * Builds tool controls with the standard renderer. For controls whose parent container has the id
 * org.eclipse.ui.main.toolbar, it then disposes any context menu the control carries.
 */
package com.talmetra.ceui.renderer;

import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.workbench.renderers.swt.ToolControlRenderer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class CEToolControlRenderer extends ToolControlRenderer {

	@Override
	public Object createWidget(MUIElement element, Object parent) {
		Object widget = super.createWidget(element, parent);
		MElementContainer<?> parentContainer = element.getParent();
		if (widget instanceof Control && parentContainer != null) {
			String id = parentContainer.getElementId();
			if ("org.eclipse.ui.main.toolbar".equals(id)) {
				Control con = (Control) widget;
				Menu m = con.getMenu();
				if (m != null) {
					m.dispose();
				}
				// Cleared even when no menu was set, so the control never keeps a reference to a
				// disposed menu.
				con.setMenu(null);
			}
		}
		return widget;
	}

}
