/*
 * Swaps standard workbench views for the application's own: each open resource navigator and error
 * log view is hidden. The replacement is opened at most once per kind, on the page of the first
 * hidden view where showView succeeds. The welcome view is hidden by its id.
 */
package com.talmetra.ceui.views;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.ui.IViewReference;

public class Customizations {
	public static final String WELCOME_VIEW_ID = "com.talmetra.cityengine.welcomewizard.welcomeView"; //$NON-NLS-1$

	public static void replaceViews() {
		boolean showNavigator = false;
		for (IViewReference v : WorkbenchUtilities.getViews("org.eclipse.ui.views.ResourceNavigator")) {
			v.getPage().hideView(v);
			if (!showNavigator) {
				try {
					v.getPage().showView("com.talmetra.ceui.navigator");
					// The flag is set only after showView succeeds, so a failure is retried on the
					// next hidden view's page.
					showNavigator = true;
				} catch (Throwable e) {
				}
			}
		}

		boolean showLog = false;
		for (IViewReference v : WorkbenchUtilities.getViews("org.eclipse.pde.runtime.LogView")) {
			v.getPage().hideView(v);
			if (!showLog) {
				try {
					v.getPage().showView("org.corebounce.views.logView");
					showLog = true;
				} catch (Throwable e) {
				}
			}
		}
	}

	public static void hideWelcomeView() {
		WorkbenchUtilities.hidePart(WELCOME_VIEW_ID);
	}
}
