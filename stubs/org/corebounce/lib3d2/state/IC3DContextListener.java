// Stand-in for the host renderer's context listener, written from the plug-in's calls.
package org.corebounce.lib3d2.state;

public interface IC3DContextListener {
	void cameraChanged(C3DCameras.Camera oldCamera, C3DCameras.Camera newCamera);
}
