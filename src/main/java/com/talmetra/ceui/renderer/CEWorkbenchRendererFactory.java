/*
 * Maps each workbench model element to the renderer that draws it. Menus, part stacks, trim bars,
 * toolbars, tool controls, sash containers, windows, perspective stacks and placeholders get
 * custom renderers, and every other element type goes to the standard factory. Each custom
 * renderer is created lazily on first request and initialised once with initRenderer. It is then
 * cached in a field, so every later element of that kind shares the same instance.
 */
package com.talmetra.ceui.renderer;

import org.eclipse.e4.ui.internal.workbench.swt.AbstractPartRenderer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.menu.MMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.e4.ui.workbench.renderers.swt.PerspectiveStackRenderer;
import org.eclipse.e4.ui.workbench.renderers.swt.WorkbenchRendererFactory;

public class CEWorkbenchRendererFactory extends WorkbenchRendererFactory {

	/**
	 * Each of these fields stays null until the first element of its kind is requested, and is
	 * never reset afterwards.
	 */
	private CEMenuManagerRenderer menuManagerRenderer;
	private CEStackRenderer stackRenderer;
	private CETrimBarRenderer trimBarRenderer;
	private CEToolBarManagerRenderer toolBarManagerRenderer;
	private CEToolControlRenderer toolControlRenderer;
	private CESashRenderer sashRenderer;
	private CEWorkbenchWindowRenderer workbenchWindowRenderer;
	/**
	 * Declared with the base PerspectiveStackRenderer type, though getRenderer only ever stores a
	 * CEPerspectiveStackRenderer here.
	 */
	private PerspectiveStackRenderer perspectiveStackRenderer;
	private CEElementReferenceRenderer elementReferenceRenderer;

	/**
	 * Branches are tried in order and the first instanceof match wins, so an element implementing
	 * more than one of these model interfaces gets the renderer of the earliest branch; reordering
	 * the branches can change which renderer such an element receives.
	 */
	@Override
	public AbstractPartRenderer getRenderer(MUIElement uiElement, Object parent) {
		if (uiElement instanceof MMenu) {
			if (menuManagerRenderer == null) {
				menuManagerRenderer = new CEMenuManagerRenderer();
				// Initialisation happens once, right after construction, because the same instance
				// is cached and handed out for every later menu.
				initRenderer(menuManagerRenderer);
			}
			return menuManagerRenderer;
		} else if (uiElement instanceof MPartStack) {
			if (stackRenderer == null) {
				stackRenderer = new CEStackRenderer();
				initRenderer(stackRenderer);
			}
			return stackRenderer;
		} else if (uiElement instanceof MTrimBar) {
			if (trimBarRenderer == null) {
				trimBarRenderer = new CETrimBarRenderer();
				initRenderer(trimBarRenderer);
			}
			return trimBarRenderer;
		} else if (uiElement instanceof MToolBar) {
			if (toolBarManagerRenderer == null) {
				toolBarManagerRenderer = new CEToolBarManagerRenderer();
				initRenderer(toolBarManagerRenderer);
			}
			return toolBarManagerRenderer;
		} else if (uiElement instanceof MToolControl) {
			if (toolControlRenderer == null) {
				toolControlRenderer = new CEToolControlRenderer();
				initRenderer(toolControlRenderer);
			}
			return toolControlRenderer;
		} else if (uiElement instanceof MPartSashContainer) {
			if (sashRenderer == null) {
				sashRenderer = new CESashRenderer();
				initRenderer(sashRenderer);
			}
			return sashRenderer;
		} else if (uiElement instanceof MWindow) {
			if (workbenchWindowRenderer == null) {
				workbenchWindowRenderer = new CEWorkbenchWindowRenderer();
				initRenderer(workbenchWindowRenderer);
			}
			return workbenchWindowRenderer;
		} else if (uiElement instanceof MPerspectiveStack) {
			if (perspectiveStackRenderer == null) {
				perspectiveStackRenderer = new CEPerspectiveStackRenderer();
				initRenderer(perspectiveStackRenderer);
			}
			return perspectiveStackRenderer;
		} else if (uiElement instanceof MPlaceholder) {
			if (elementReferenceRenderer == null) {
				elementReferenceRenderer = new CEElementReferenceRenderer();
				initRenderer(elementReferenceRenderer);
			}
			return elementReferenceRenderer;
		} else {
			// Any element type not matched above keeps the standard factory's choice of renderer.
			return super.getRenderer(uiElement, parent);
		}
	}

}
