/*
 * Renders model toolbars with the standard toolbar renderer. It first adds a NoMove tag to each
 * toolbar whose parent container has the id org.eclipse.ui.main.toolbar. Afterwards it asks the
 * workbench's widget helper service to remove padding from the resulting SWT ToolBar.
 */
package com.talmetra.ceui.renderer;

import org.corebounce.swt.IWidgetHelperService;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.workbench.renderers.swt.ToolBarManagerRenderer;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.PlatformUI;

public class CEToolBarManagerRenderer extends ToolBarManagerRenderer {

	/**
	 * Looked up once when the class is initialised, so the workbench must already be running when
	 * this renderer class is first loaded.
	 */
	private final static IWidgetHelperService WIDGET_HELPER_SERVICE = PlatformUI.getWorkbench().getService(IWidgetHelperService.class);
	@Override
	public Object createWidget(MUIElement element, Object parent) {
		MElementContainer<?> parentContainer = element.getParent();
		if (parentContainer != null) {
			String id = parentContainer.getElementId();
			if ("org.eclipse.ui.main.toolbar".equals(id)) {
				element.getTags().add("NoMove");
			}
		}
		Object obj = super.createWidget(element, parent);
		if (obj instanceof ToolBar) {
			ToolBar tb;
			if ((tb = ((ToolBar) obj)) == obj) {
				WIDGET_HELPER_SERVICE.removeToolbarPadding(tb);
			}
		}
		return obj;
	}

}
