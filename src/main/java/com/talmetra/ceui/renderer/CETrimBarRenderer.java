/*
 * Renders trim bars with the standard renderer. Only for the bar whose own element id is
 * org.eclipse.ui.main.toolbar, it replaces the composite's layout with a CETrimBarLayout built
 * with true.
 */
package com.talmetra.ceui.renderer;

import com.talmetra.ceui.presentation.CETrimBarLayout;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.workbench.renderers.swt.TrimBarRenderer;
import org.eclipse.swt.widgets.Composite;

public class CETrimBarRenderer extends TrimBarRenderer {
	@Override
	public Object createWidget(MUIElement element, Object parent) {
		Object widget = super.createWidget(element, parent);
		if (widget != null && "org.eclipse.ui.main.toolbar".equals(element.getElementId())) {
			((Composite)widget).setLayout(new CETrimBarLayout(true));
		}
		return widget;
	}
}
