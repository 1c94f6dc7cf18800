// Stand-in for the host's browser widget, written from the plug-in's calls.
package com.esri.swtchr;

import org.eclipse.swt.browser.ProgressListener;

/** A web page view. */
public interface IBrowser {
	void setUrl(String url);

	/** Shows the HTML text. */
	void setText(String html);

	void addProgressListener(ProgressListener listener);

	void addPopupListener(IPopupListener listener);
}
