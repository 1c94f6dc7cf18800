// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

/** A scene element whose property changes call for a redraw of the 3D views. */
public interface IForceRedrawContainer {
}
