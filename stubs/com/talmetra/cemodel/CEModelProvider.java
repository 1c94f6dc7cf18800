// Stand-in for the host's scene model provider, written from the plug-in's calls: holds the current scene.
package com.talmetra.cemodel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CEModelProvider {
	private static final CEModelProvider DEFAULT = new CEModelProvider();

	private final List<ICEActiveCEModelChangeListener> listeners = new CopyOnWriteArrayList<>();
	private CEModel current;
	private final java.util.Map<CEModel, org.eclipse.core.resources.IFile> files = new java.util.WeakHashMap<>();

	public static CEModelProvider getDefault() {
		return DEFAULT;
	}

	/** A new empty scene (not the current one). */
	public static CEModel newCEModel(String name) {
		return new CEModel(name);
	}

	public CEModel getCurrentModel() {
		return current;
	}

	public boolean hasCurrentModel() {
		return current != null;
	}

	public void setCurrentModel(CEModel model) {
		CEModel old = current;
		current = model;
		if (old != model) {
			for (ICEActiveCEModelChangeListener l : listeners) {
				l.activeModelChanged(old, model);
			}
		}
	}

	public void addActiveCEModelChangedListener(ICEActiveCEModelChangeListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeActiveCEModelChangedListener(ICEActiveCEModelChangeListener listener) {
		listeners.remove(listener);
	}

	// ---- settings of the scene's 3D viewports (cameras, bookmarks, light, view flags), kept in memory

	private final org.corebounce.lib3d2.preferences.C3DDefaultPreferences viewPreferences = new org.corebounce.lib3d2.preferences.C3DDefaultPreferences("scene");

	public org.corebounce.lib3d2.state.C3DBookmarks getBookmarks() { return viewPreferences.getBookmarks(); }
	public org.corebounce.lib3d2.state.C3DCameras getCameras() { return viewPreferences.getCameras(); }
	public org.corebounce.lib3d2.state.C3DLightState getLightState() { return viewPreferences.getLightState(); }
	public org.eclipse.jface.preference.IPreferenceStore getStore() { return viewPreferences.getStore(); }
	public org.eclipse.jface.preference.IPreferenceStore getStore(org.corebounce.lib3d2.C3DContext context) { return viewPreferences.getStore(context); }
	public org.eclipse.jface.preference.IPreferenceStore getStore(org.corebounce.lib3d2.state.C3DCameraState state) { return viewPreferences.getStore(state); }
	public org.eclipse.jface.preference.IPreferenceStore getStore(org.corebounce.lib3d2.state.C3DCameraStates<?> states) { return viewPreferences.getStore(states); }
	public org.eclipse.jface.preference.IPreferenceStore getStore(org.corebounce.lib3d2.preferences.View3DPreferencePage page) { return viewPreferences.getStore(page); }
	public org.eclipse.jface.preference.IPreferenceStore getStore(org.corebounce.lib3d2.preferences.View3DLightPage page) { return viewPreferences.getStore(page); }
	public org.eclipse.jface.preference.IPreferenceStore getStore(org.corebounce.lib3d2.preferences.View3DCamerasPage page) { return viewPreferences.getStore(page); }
	public org.eclipse.jface.preference.IPreferenceStore getStore(org.corebounce.lib3d2.preferences.View3DBookmarksPage page) { return viewPreferences.getStore(page); }
	public org.eclipse.jface.preference.IPreferenceStore getStore(org.corebounce.lib3d2.state.C3DLightState state) { return viewPreferences.getStore(state); }
	public void loadViewSettings(org.corebounce.lib3d2.C3DContext context) { viewPreferences.loadViewSettings(context); }
	public void storeViewSettings(org.corebounce.lib3d2.C3DContext context) { viewPreferences.storeViewSettings(context); }
	public void addPropertyChangeListener(org.eclipse.jface.util.IPropertyChangeListener listener) { viewPreferences.addPropertyChangeListener(listener); }
	public void removePropertyChangeListener(org.eclipse.jface.util.IPropertyChangeListener listener) { viewPreferences.removePropertyChangeListener(listener); }

	/** The scene file the model was opened from or saved to; null for a model not (yet) in a file. */
	public org.eclipse.core.resources.IFile getFile(CEModel model) {
		return model == null ? null : files.get(model);
	}

	public void setFile(CEModel model, org.eclipse.core.resources.IFile file) {
		files.put(model, file);
	}

	// ---- scene documents: .cej files in the plain text form of CESceneFile

	/** Reads the scene of the file; the file is remembered as the scene's file. */
	public CEModel getDocument(org.eclipse.core.resources.IFile file, org.eclipse.core.runtime.IProgressMonitor monitor)
			throws java.io.IOException, org.eclipse.core.runtime.CoreException {
		org.eclipse.core.runtime.SubMonitor progress = org.eclipse.core.runtime.SubMonitor.convert(monitor, 1);
		CEModel model;
		try (java.io.Reader in = new java.io.InputStreamReader(file.getContents(true), java.nio.charset.StandardCharsets.UTF_8)) {
			model = CESceneFile.read(in, file.getName());
		}
		setFile(model, file);
		progress.worked(1);
		return model;
	}

	/** An empty scene standing for the file (used while the workbench restores), with the layers every scene has. */
	public CEModel getEmptyDocument(org.eclipse.core.resources.IFile file) {
		CEModel model = new CEModel(file.getName());
		model.addSceneLayers();
		setFile(model, file);
		return model;
	}

	/** Writes the scene into the file (made when missing), which becomes the scene's file. A transient scene is never stored. */
	public void storeDocument(org.eclipse.core.resources.IFile file, CEModel model)
			throws java.io.IOException, org.eclipse.core.runtime.CoreException, com.talmetra.cejournal.CETransactionException {
		if (model == null || model.isTransient() || model.isDisposed())
			throw new com.talmetra.cejournal.CETransactionException("Scene " + model + " cannot be stored", null);
		java.io.StringWriter text = new java.io.StringWriter();
		CESceneFile.write(model, text);
		java.io.InputStream in = new java.io.ByteArrayInputStream(text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		if (file.exists())
			file.setContents(in, true, true, null);
		else
			file.create(in, true, null);
		setFile(model, file);
	}

	/** Closes the scene opened by getDocument: it leaves the provider and is disposed. */
	public void closeDocument(CEModel model) {
		if (model == null)
			return;
		files.remove(model);
		if (current == model)
			setCurrentModel(null);
		model.dispose();
	}

	/** The scene format version of the file: {major, minor}, {0, 0} when it is no scene file. */
	public static int[] readVersion(java.io.File file) {
		try {
			return CESceneFile.readVersion(file);
		} catch (java.io.IOException e) {
			return new int[] { 0, 0 };
		}
	}
}
