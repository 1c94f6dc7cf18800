// Stand-in for the host renderer's state listener, written from the plug-in's calls.
package org.corebounce.lib3d2.state;

public interface IC3DStateListener {
	void valuesChanged(Object source);
}
