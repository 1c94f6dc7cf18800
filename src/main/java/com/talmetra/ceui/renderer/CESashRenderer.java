/*
 * Renders sash containers so that only an outermost container gets a real Composite with a
 * CESashLayout. A container whose model parent, or current placeholder for a shared element, uses
 * this same renderer gets an empty Rectangle as its widget instead. When building a Composite, it
 * takes over one already held by a child sash container, rebinding that child to an empty
 * Rectangle, and creates a new one only when no child has one.
 */
package com.talmetra.ceui.renderer;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainerElement;
import org.eclipse.e4.ui.workbench.renderers.swt.SashRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Sash renderer that reuses nested sash composites and uses a {@link CESashLayout}.
 */
public class CESashRenderer extends SashRenderer {

	@Override
	public Object createWidget(final MUIElement element, final Object parent) {
		MUIElement parentModelElement = element.getParent();
		if (parentModelElement == null && element.getCurSharedRef() != null) {
			// shared elements have no parent, use their current placeholder instead
			parentModelElement = element.getCurSharedRef();
		}

		if (parentModelElement != null && parentModelElement.getRenderer() == this) {
			final Rectangle rect = new Rectangle(0, 0, 0, 0);

			// When the parent composite is disposed, the nested element's widget and renderer are
			// both cleared.
			if (parent instanceof Composite) {
				((Composite) parent).addDisposeListener(event -> {
					element.setWidget(null);
					element.setRenderer(null);
				});
			}

			return rect;
		}
		Composite newSashControl = null;
		final MPartSashContainer sashElement = (MPartSashContainer) element;
		// If several children hold Composites, the last one is reused; every one of them is still
		// rebound to a Rectangle.
		for (final MPartSashContainerElement mpsce : sashElement.getChildren()) {
			if (mpsce instanceof MPartSashContainer && mpsce.getWidget() instanceof Composite) {
				newSashControl = (Composite) mpsce.getWidget();
				bindWidget(mpsce, new Rectangle(0, 0, 0, 0)); // clear the old widget
			}
		}
		if (newSashControl == null) {
			newSashControl = new Composite((Composite) parent, SWT.NONE);
		}
		final CESashLayout sashLayout = new CESashLayout(newSashControl, element);
		sashLayout.sashWidth = 10;
		newSashControl.setLayout(sashLayout);
		return newSashControl;

	}

}
