// Stand-in for the host's browser widget, written from the plug-in's calls.
package com.esri.swtchr;

/** A page asked to open a link in a new window. */
public interface IPopupEvent {
	String getURL();
}
