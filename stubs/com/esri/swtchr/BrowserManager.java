// Stand-in for the host's browser widget, written from the plug-in's calls: hands on to SWT's Browser (which needs
// the system's web engine; without it create throws SWTError).
package com.esri.swtchr;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;

public final class BrowserManager {
	private BrowserManager() {}

	public static IBrowser create(Composite parent, int style) {
		final Browser browser = new Browser(parent, style);
		return new IBrowser() {
			@Override
			public void setUrl(String url) {
				browser.setUrl(url);
			}

			@Override
			public void setText(String html) {
				browser.setText(html);
			}

			@Override
			public void addProgressListener(ProgressListener listener) {
				browser.addProgressListener(listener);
			}

			@Override
			public void addPopupListener(IPopupListener listener) {
				browser.addOpenWindowListener(e -> {
					final Browser popup = new Browser(browser.getParent(), browser.getStyle());
					popup.setVisible(false);
					e.browser = popup;
					popup.addLocationListener(org.eclipse.swt.browser.LocationListener.changingAdapter(l -> {
						l.doit = false;
						listener.popupRequested(() -> l.location);
						popup.dispose();
					}));
				});
			}
		};
	}

	/** Opens the address with the system's program for it. */
	public static void openExternalBrowser(String url) {
		Program.launch(url);
	}
}
