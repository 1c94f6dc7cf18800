// Stand-in for the host's scene model, written from the plug-in's calls: a scene held in memory.
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * A scene: its layers (in order) with their objects, the layer hierarchy, selection, variants,
 * object attributes, selection sets and coordinate-system sets, stores and change notification.
 * The scene is also the undo context of the operations done on it.
 */
public class CEModel implements IUndoContext, IC3DOriginProvider, org.corebounce.adapters.IAdaptableObjectStore, org.corebounce.lib3d2.IC3DObjectSetProvider, org.corebounce.rcp.IDisposable {
	private static final Map<CEModel, CEModelTreeAdapter> TREE_ADAPTERS = new java.util.WeakHashMap<>();
	/** The running program's generation control: derivations wait while they are scheduled on the display thread. */
	private static ICGAControl cgaControl = new ICGAControl() {
		@Override
		public void setModel(CEModel model) {
		}

		@Override
		public void cancelDerivation() {
			com.esri.prt.clients.ce.GenerateJob.cancel();
		}

		@Override
		public boolean hasWaitingDerivations() {
			return com.talmetra.cga.CGAUtilities.hasWaitingDerivations();
		}
	};

	private final String name;
	private final List<CELayer> layers = new ArrayList<>();
	private final ChangeCore<CEModel> changeCore = new ChangeCore<>(this);
	private final CESelectionProvider selectionProvider = new CESelectionProvider();
	private final CEVariants variants = new CEVariants(this);
	private final CEObjectAttributeMap attributeMap = new CEObjectAttributeMap(this);
	private final CEObjectSets<CESelectionSet> selectionSets = new CEObjectSets<>(this, "Selection Set", "Selection Sets", CESelectionSet.class);
	private final CEObjectSets<CRSEntry> crsSet = new CEObjectSets<>(this, "Coordinate System", "Coordinate Systems", CRSEntry.class);
	private final C3DOrigin origin = new C3DOrigin();
	// the pickable objects are the layers' objects
	private final C3DObjectSet objectSet = new C3DObjectSet(() -> {
		List<Object> all = new ArrayList<>();
		for (CELayer layer : layers) all.addAll(layer.getLayerObjects());
		return all;
	});
	private final Map<String, PreferenceStore> stores = new HashMap<>();
	private final List<ICEModelListener> listeners = new CopyOnWriteArrayList<>();
	private ICEModelUI ui;
	private int relocatePrevented;
	private boolean isTransient;
	private boolean disposed;

	public CEModel(String name) {
		this.name = name;
		origin.addRelocatable((dx, dy, dz) -> {
			for (ICEModelListener l : listeners) {
				l.modelRelocated(dx, dy, dz);
			}
		});
		synchronized (TREE_ADAPTERS) {
			TREE_ADAPTERS.put(this, new CEModelTreeAdapter(this));
		}
	}

	public static CEModelTreeAdapter getCEModelTreeAdapter(CEModel model) {
		synchronized (TREE_ADAPTERS) {
			return TREE_ADAPTERS.get(model);
		}
	}

	/** The generation control of the running program. */
	public static ICGAControl getCGAControl() {
		return cgaControl;
	}

	public static void setCGAControl(ICGAControl control) {
		cgaControl = control;
	}

	public String getName() {
		return name;
	}

	// --- undo context ---

	@Override
	public String getLabel() {
		return name;
	}

	@Override
	public boolean matches(IUndoContext context) {
		return context == this;
	}

	// --- layers and objects ---

	/** The layers in order; the list is the scene's own. */
	public List<CELayer> getLayers() {
		return layers;
	}

	/** Adds the layer (at the end of the root group unless it already has a place in the hierarchy). */
	public void addLayer(CELayer layer) {
		if (!layers.contains(layer)) {
			layers.add(layer);
		}
		layer.setModel(this);
		if (CELayerGroup.parentOf(layer) == null) {
			getCEModelTreeAdapter(this).getRoot().addChild(layer);
		}
		changeCore.change(ChangeCore.Change.ADDED, this, layer);
		fireDataStoreChanged(layer);
	}

	/**
	 * Takes the layer out of the scene; it keeps its place in the hierarchy for a later
	 * {@link #addLayer}. With removeAttributes the attributes of the layer and its objects go too.
	 */
	public void removeLayer(CELayer layer, boolean removeAttributes) {
		if (!layers.contains(layer)) {
			return;
		}
		changeCore.change(ChangeCore.Change.PRE_DELETE, this, layer);
		layers.remove(layer);
		selectionProvider.removeFromSelection(layer);
		selectionProvider.removeFromSelection(layer.getLayerObjects());
		if (removeAttributes) {
			attributeMap.removeObjects(layer.getLayerObjects());
			attributeMap.removeObjects(java.util.Collections.singleton(layer));
		}
		layer.setModel(null);
		fireDataStoreChanged(layer);
	}

	public CELayer findLayer(UUID uuid) {
		for (CELayer layer : layers) {
			if (layer.getUUID().equals(uuid)) {
				return layer;
			}
		}
		return null;
	}

	/** The first layer with the label. */
	public CELayer findLayer(String label) {
		for (CELayer layer : layers) {
			if (layer.getLabel().equals(label)) {
				return layer;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends CELayer> List<T> findLayers(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (CELayer layer : layers) {
			if (type.isInstance(layer)) {
				result.add((T) layer);
			}
		}
		return result;
	}

	/** The object, layer or sub-object (sub-object id &gt;= 0: the object's derivable of that id) with the id. */
	public IAttributeObject findObject(UUID uuid, int subObjId) {
		for (CELayer layer : layers) {
			if (layer.getUUID().equals(uuid) && subObjId < 0) {
				return layer;
			}
			for (ICELayerObject o : layer.getLayerObjects()) {
				if (o.getUUID().equals(uuid) && (o.getSubObjId() == subObjId || subObjId < 0)) {
					return o;
				}
				IDerivable[] derivables = o.getUUID().equals(uuid) && o instanceof IDerivableSource ? ((IDerivableSource) o).getDerivables(false) : null;
				for (IDerivable d : derivables == null ? new IDerivable[0] : derivables) {
					if (d.getSubObjId() == subObjId) {
						return d;
					}
				}
			}
		}
		return null;
	}

	/** Adds the layers every scene has (guides, light and panorama) that the scene lacks. */
	void addSceneLayers() {
		for (Class<? extends CELayer> type : List.of(com.talmetra.cemodel.guides.CEGuideLayer.class,
				com.talmetra.cemodel.environment.CELightLayer.class, com.talmetra.cemodel.environment.CEPanoramaLayer.class)) {
			if (findLayers(type).isEmpty()) {
				addLayer(CELayerFactory.createLayer(type));
			}
		}
	}

	/** The objects whose bounds contain the point (x, z) seen from above. */
	public List<org.corebounce.lib3d2.IC3DIntersectableObject> findObjects(float x, float z) {
		List<org.corebounce.lib3d2.IC3DIntersectableObject> result = new ArrayList<>();
		for (CELayer layer : layers) {
			for (ICELayerObject o : layer.getLayerObjects()) {
				if (o instanceof org.corebounce.lib3d2.IC3DIntersectableObject) {
					org.corebounce.lib3d2.C3DBoundingBox bb = ((org.corebounce.lib3d2.IC3DIntersectableObject) o).getBoundingBox();
					if (bb != null && !bb.isEmpty() && x >= bb.getMinX() && x <= bb.getMaxX() && z >= bb.getMinZ() && z <= bb.getMaxZ()) {
						result.add((org.corebounce.lib3d2.IC3DIntersectableObject) o);
					}
				}
			}
		}
		return result;
	}

	public ICELayerObject findObject(UUID uuid) {
		for (CELayer layer : layers) {
			for (ICELayerObject o : layer.getLayerObjects()) {
				if (o.getUUID().equals(uuid)) {
					return o;
				}
			}
		}
		return null;
	}

	// --- parts ---

	public CEObjectAttributeMap getAttributeMap() {
		return attributeMap;
	}

	public CESelectionProvider getSelectionProvider() {
		return selectionProvider;
	}

	public CEVariants getVariants() {
		return variants;
	}

	public CEObjectSets<CESelectionSet> getSelectionSets() {
		return selectionSets;
	}

	public CEObjectSets<CRSEntry> getCRSSet() {
		return crsSet;
	}

	public ChangeCore<CEModel> getChangeCore() {
		return changeCore;
	}

	@Override
	public C3DOrigin getOrigin() {
		return origin;
	}

	/** Whether a scene coordinate system was set: the "_MODEL_" store's "sceneCS", which the Scene preference page edits. */
	public boolean hasSceneCS() {
		return getStore("_MODEL_").contains("sceneCS");
	}

	/** The scene's coordinate system; null when none is set or its description names none. */
	public com.talmetra.coords.CoordSys getSceneCS() {
		try {
			return com.talmetra.coords.CoordSysFactory.getCoordinateSystem(com.talmetra.coords.CoordSysFactory.Format.UNKNOWN,
					getStore("_MODEL_").getString("sceneCS"));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Sets the scene's coordinate system (kept in the scene's store, saved with it); the scene is not relocated. */
	public void setSceneCS(com.talmetra.coords.CoordSys cs) {
		getStore("_MODEL_").setValue("sceneCS", cs == null ? "" : cs.getDescription());
	}

	public C3DObjectSet getC3DObjectSet() {
		return objectSet;
	}

	public ICEModelUI getUI() {
		return ui;
	}

	/**
	 * Sets the scene's UI; a new one is told as an ADDED change of the model with its layers (views pick up its tool
	 * dispatcher, its 3D scene follows the layers' shown objects).
	 */
	public void setUI(ICEModelUI ui) {
		this.ui = ui;
		if (ui != null)
			changeCore.change(ChangeCore.Change.ADDED, this, new ArrayList<>(layers));
	}

	/** The named preference store of the scene (kept in memory, saved with the scene). */
	public PreferenceStore getStore(String storeName) {
		return stores.computeIfAbsent(storeName, k -> {
			PreferenceStore store = new PreferenceStore();
			store.addPropertyChangeListener(e -> firePreferencesChanged(e.getProperty()));
			return store;
		});
	}

	// --- stored presets (field values of adaptable objects by class and key) ---

	private final Map<String, Map<String, Map<String, Object>>> presets = new HashMap<>();

	@Override
	public String[] getAOSKeys(Class<?> type) {
		Map<String, Map<String, Object>> m = presets.get(type.getName());
		return m == null ? new String[0] : m.keySet().toArray(new String[0]);
	}

	@Override
	public Map<String, Object> getAOS(Class<?> type, String key) {
		Map<String, Map<String, Object>> m = presets.get(type.getName());
		return m == null ? null : m.get(key);
	}

	@Override
	public void putAOS(Class<?> type, String key, Map<String, Object> values) {
		presets.computeIfAbsent(type.getName(), k -> new java.util.LinkedHashMap<>()).put(key, values);
	}

	@Override
	public void removeAOS(Class<?> type, String key) {
		Map<String, Map<String, Object>> m = presets.get(type.getName());
		if (m != null) m.remove(key);
	}

	/** The names of the stores made so far (written with the scene file). */
	java.util.Set<String> getStoreNames() {
		return stores.keySet();
	}

	// --- data kept for loading (scene file) ---

	private final Map<String, Map<String, Object>> data = new HashMap<>();
	private List<CEModelLayer> regenerateLayers;

	/** The data stored under the owner class and key (made empty when missing). */
	public Map<String, Object> getData(Class<?> owner, String key) {
		return data.computeIfAbsent(owner.getName() + "/" + key, k -> new HashMap<>());
	}

	/** Marks legacy model layers found while loading, whose sources are derived again after loading. */
	void setRegenerateLayers(List<CEModelLayer> layers) {
		regenerateLayers = layers;
	}

	/** The legacy model layers to regenerate, or null when there are none; they are handed out once. */
	public List<CEModelLayer> getAndClearRegenerateLayers() {
		List<CEModelLayer> result = regenerateLayers;
		regenerateLayers = null;
		return result;
	}

	/** The stand-in scene keeps no derived caches of its objects or layers: nothing to drop. */
	public void clearObjectCaches() {
	}

	public void clearLayerCaches() {
	}

	// --- relocation of the origin ---

	public void preventRelocate() {
		relocatePrevented++;
	}

	/** Ends a {@link #preventRelocate()}; with tryNow the origin is checked at once. */
	public void allowRelocate(boolean tryNow) {
		if (relocatePrevented > 0) {
			relocatePrevented--;
		}
		if (tryNow && relocatePrevented == 0) {
			tryRelocate(false);
		}
	}

	/**
	 * Called after edits that may call for a new origin. The stand-in scene keeps its objects in
	 * world coordinates and its origin where it is (moved only through {@link C3DOrigin#move}), so
	 * there is nothing to recentre; listeners hear of origin moves through {@link #getOrigin()}.
	 */
	public void tryRelocate(boolean notify) {
	}

	// --- life cycle and listeners ---

	public boolean isTransient() {
		return isTransient;
	}

	/** Marks the scene as one that is never saved (e.g. a clipboard). */
	public void setTransient() {
		isTransient = true;
	}

	public void dispose() {
		if (disposed) {
			return;
		}
		disposed = true;
		// the UI goes with the scene (its disposal clears the workbench's 3D views, so it needs the workbench)
		if (ui != null && org.eclipse.ui.PlatformUI.isWorkbenchRunning()) {
			ui.dispose();
		}
		for (CELayer layer : new ArrayList<>(layers)) {
			layer.dispose();
		}
		layers.clear();
		listeners.clear();
		synchronized (TREE_ADAPTERS) {
			TREE_ADAPTERS.remove(this);
		}
	}

	public boolean isDisposed() {
		return disposed;
	}

	public void addModelListener(ICEModelListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeModelListener(ICEModelListener listener) {
		listeners.remove(listener);
	}

	void fireDataStoreChanged(Object value) {
		for (ICEModelListener l : listeners) {
			l.dataStoreChanged(this, value);
		}
	}

	void firePreferencesChanged(Object value) {
		for (ICEModelListener l : listeners) {
			l.preferencesChanged(this, value);
		}
	}

	/** Tells the listeners that the scene was written to its file. */
	public void fireSaved() {
		for (ICEModelListener l : listeners) {
			l.save(this);
		}
	}

	public String getMemoryTrackerInfo() {
		int objects = 0;
		for (CELayer layer : layers) {
			objects += layer.getLayerObjectCount();
		}
		return name + ": " + layers.size() + " layers, " + objects + " objects";
	}

	@Override
	public String toString() {
		return name;
	}

	/** Thrown when the user declines to give the scene a coordinate system that an operation needs. */
	public static class UserDoesntWantACoordinateSystemException extends Exception {
		private static final long serialVersionUID = 1L;

		public UserDoesntWantACoordinateSystemException(String message) {
			super(message);
		}
	}
}
