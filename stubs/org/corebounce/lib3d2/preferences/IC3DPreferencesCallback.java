// Stand-in for the host renderer's preference callback, written from the plug-in's calls: where a viewport
// keeps its cameras, bookmarks, light and view settings.
package org.corebounce.lib3d2.preferences;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.state.C3DCameraStates;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.state.C3DLightState;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;

public interface IC3DPreferencesCallback {
	C3DBookmarks getBookmarks();
	C3DCameras getCameras();
	C3DLightState getLightState();

	IPreferenceStore getStore(C3DContext context);
	IPreferenceStore getStore(C3DCameraState state);
	IPreferenceStore getStore(C3DCameraStates<?> states);
	IPreferenceStore getStore(View3DPreferencePage page);
	IPreferenceStore getStore(View3DLightPage page);
	IPreferenceStore getStore(View3DCamerasPage page);
	IPreferenceStore getStore(View3DBookmarksPage page);
	IPreferenceStore getStore(C3DLightState state);

	void loadViewSettings(C3DContext context);
	void storeViewSettings(C3DContext context);

	void addPropertyChangeListener(IPropertyChangeListener listener);
	void removePropertyChangeListener(IPropertyChangeListener listener);

	/** Back to the default view flags and camera settings. */
	void resetView();
	void resetView(String cameraName);
	void resetView(C3DCameras.Defaults cameraState);
	void resetViewFlags();
}
