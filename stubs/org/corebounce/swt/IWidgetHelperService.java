// Stand-in for the host framework's widget helper service, written from the plug-in's calls.
package org.corebounce.swt;

import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

public interface IWidgetHelperService {
	/** The GTK style key that SWT reads for a widget's own CSS. */
	String GTK_CSS = "org.eclipse.swt.internal.gtk.css";

	void removeToolbarPadding(ToolBar toolBar);

	/** Registered in plugin.xml (org.eclipse.ui.services) so that the workbench serves the helper. */
	class Factory extends AbstractServiceFactory {
		@Override
		public Object create(@SuppressWarnings("rawtypes") Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator) {
			return (IWidgetHelperService) toolBar -> toolBar.setData(GTK_CSS, "toolbar, button { padding: 0px; }");
		}
	}
}
