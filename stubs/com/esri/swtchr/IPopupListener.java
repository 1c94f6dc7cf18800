// Stand-in for the host's browser widget, written from the plug-in's calls.
package com.esri.swtchr;

public interface IPopupListener {
	void popupRequested(IPopupEvent event);
}
