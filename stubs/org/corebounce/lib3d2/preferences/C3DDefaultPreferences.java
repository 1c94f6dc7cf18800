// Stand-in for the host renderer's default preference callback, written from the plug-in's calls: cameras,
// bookmarks, light and view settings of viewports that belong to no scene, kept in an in-memory store.
package org.corebounce.lib3d2.preferences;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DViewFlag;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.state.C3DCameraStates;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.state.C3DLightState;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;

public class C3DDefaultPreferences implements IC3DPreferencesCallback {
	private final String name;
	private final PreferenceStore store = new PreferenceStore();
	private C3DCameras cameras;
	private C3DBookmarks bookmarks;
	private C3DLightState lightState;

	public C3DDefaultPreferences(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	public IPreferenceStore getStore() { return store; }

	@Override public synchronized C3DCameras getCameras() { if (cameras == null) cameras = new C3DCameras(this); return cameras; }
	@Override public synchronized C3DBookmarks getBookmarks() { if (bookmarks == null) bookmarks = new C3DBookmarks(this); return bookmarks; }
	@Override public synchronized C3DLightState getLightState() { if (lightState == null) lightState = new C3DLightState(this); return lightState; }

	@Override public IPreferenceStore getStore(C3DContext context) { return store; }
	@Override public IPreferenceStore getStore(C3DCameraState state) { return store; }
	@Override public IPreferenceStore getStore(C3DCameraStates<?> states) { return store; }
	@Override public IPreferenceStore getStore(View3DPreferencePage page) { return store; }
	@Override public IPreferenceStore getStore(View3DLightPage page) { return store; }
	@Override public IPreferenceStore getStore(View3DCamerasPage page) { return store; }
	@Override public IPreferenceStore getStore(View3DBookmarksPage page) { return store; }
	@Override public IPreferenceStore getStore(C3DLightState state) { return store; }

	/** View flags are kept as "viewFlag." + id, on unless stored off. */
	@Override
	public void loadViewSettings(C3DContext context) {
		for (String id : C3DViewFlag.getViewFlagIds())
			if (store.contains("viewFlag." + id))
				context.setViewFlag(id, store.getBoolean("viewFlag." + id));
	}

	@Override
	public void storeViewSettings(C3DContext context) {
		for (String id : C3DViewFlag.getViewFlagIds())
			store.setValue("viewFlag." + id, context.getViewFlag(id));
	}

	@Override public void addPropertyChangeListener(IPropertyChangeListener listener) { store.addPropertyChangeListener(listener); }
	@Override public void removePropertyChangeListener(IPropertyChangeListener listener) { store.removePropertyChangeListener(listener); }

	@Override
	public void resetView() {
		resetViewFlags();
	}

	@Override
	public void resetView(String cameraName) {
		final C3DCameras.Camera camera = getCameras().get(cameraName);
		if (camera != null)
			camera.set(camera.newCameraState());
		resetViewFlags();
	}

	@Override
	public void resetView(C3DCameras.Defaults cameraState) {
		if (cameraState != null)
			resetView(cameraState.name());
		else
			resetViewFlags();
	}

	@Override
	public void resetViewFlags() {
		for (String id : C3DViewFlag.getViewFlagIds())
			store.setToDefault("viewFlag." + id);
	}
}
