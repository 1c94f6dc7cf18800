// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

/** A scene layer holding analyses (e.g. viewsheds) whose objects are picked in 3D. */
public interface ICEAnalysisLayer {
}
