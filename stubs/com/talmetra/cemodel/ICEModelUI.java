// Stand-in for the host's scene model, written from the plug-in's calls: the UI side a scene is linked to.
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.NativeRender;

import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.state.C3DCameras;

/** The 3D scene, tools and views of a scene (the plug-in's CEModelUI). */
public interface ICEModelUI {
	/** Keeps what one layer shows in a 3D scene up to date. */
	interface IScene3DLayerManager {
		void refresh(C3DScene scene);

		void dispose(C3DScene scene);
	}

	C3DScene getScene();

	org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher<?> getToolDispatcher();

	C3DCameras getCameras();

	NativeRender getNativeRender();

	boolean isInteractiveUpdateInProgress();

	org.corebounce.lib3d2.ui.tools.Selector getSelector();

	/** Releases the UI (its tools are deactivated); the scene disposing calls it. */
	void dispose();
}
