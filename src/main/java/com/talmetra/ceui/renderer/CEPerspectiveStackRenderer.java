/*
 * Forces the perspective stack to show the startup perspective. It selects that perspective both
 * before and after the inherited postProcess, so whatever the base class selects in between is
 * replaced. Elements that are not perspective stacks return without calling super.
 */
package com.talmetra.ceui.renderer;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.workbench.renderers.swt.PerspectiveStackRenderer;

public class CEPerspectiveStackRenderer extends PerspectiveStackRenderer {

	@Override
	public void postProcess(MUIElement element) {
		if (!(element instanceof MPerspectiveStack)) {
			return;
		}
		MPerspectiveStack perspectiveStack = (MPerspectiveStack) element;
		selectStartupPerspective(perspectiveStack);
		super.postProcess(element);
		selectStartupPerspective(perspectiveStack);
	}

	/**
	 * Leaves the selection as it is when the startup perspective is already selected or when no
	 * child has its id; otherwise the first matching child is selected.
	 */
	private void selectStartupPerspective(MPerspectiveStack perspectiveStack) {
		MPerspective selectedPerspective = perspectiveStack.getSelectedElement();
		if (selectedPerspective != null && selectedPerspective.getElementId().equals("com.talmetra.cityengine.startupPerspective")) {
			return;
		}
		for (MPerspective perspective : perspectiveStack.getChildren()) {
			if (perspective.getElementId().equals("com.talmetra.cityengine.startupPerspective")) {
				perspectiveStack.setSelectedElement(perspective);
				break;
			}
		}
	}
}
