package com.talmetra.ceui.renderer;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.workbench.renderers.swt.ElementReferenceRenderer;

/**
 * This overridden ElementReferenceRenderer helps to fix the problem that two active ElementReferenceRenderer can end up
 * in an infinite loop if two MPartStack each have another as their menu therefore letting the system walk up the tree
 * indefinitely.
 */
public class CEElementReferenceRenderer extends ElementReferenceRenderer {

	/**
	 * Elements whose widget this renderer is building right now; a nested request for one of them
	 * returns null, which ends the cycle.
	 */
	Set<MUIElement> currentlyRenderingPlacholders = new HashSet<>();

	@Override
	public Object createWidget(MUIElement element, Object opaqueParent) {
		// According to the basic model the 'element' will
		// always be a 'MPlaceholder' when this method is called

		if (currentlyRenderingPlacholders.contains(element)) {
			return null;
		}

		try {
			currentlyRenderingPlacholders.add(element);
			return super.createWidget(element, opaqueParent);
		}
		finally {
			// Done in finally so a render that throws does not leave the element blocked for later
			// attempts.
			currentlyRenderingPlacholders.remove(element);
		}

	}

}
