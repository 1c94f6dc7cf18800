package com.talmetra.ceui.renderer;

import com.talmetra.ceui.presentation.MenuInterceptor;

import javax.annotation.PostConstruct;

import org.eclipse.e4.ui.workbench.renderers.swt.MenuManagerRenderer;
import org.eclipse.jface.internal.MenuManagerEventHelper;

/**
 * This renderer helps us inject a hook into what's by default about to show listener for all e4 model generated
 * MenuManager.
 * 
 * All UI manipulations such as adding/removing/changing entries inside menus needs to happen inside this hook.
 */
public class CEMenuManagerRenderer extends MenuManagerRenderer {

	@PostConstruct
	public void inject() {
		final MenuManagerEventHelper menuManagerEventHelper = MenuManagerEventHelper.getInstance();
		// Wraps whatever helper is currently installed, so its behavior still runs; each renderer
		// constructed adds one more wrapping layer.
		menuManagerEventHelper.setShowHelper(new MenuInterceptor(menuManagerEventHelper.getShowHelper()));
	}

}
