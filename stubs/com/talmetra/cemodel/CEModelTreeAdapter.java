// Stand-in for the host's scene model, written from the plug-in's calls: the layer hierarchy of a scene.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.List;

/** The groups and layers of a scene as a tree under a root group; objects hang below their layer. */
public class CEModelTreeAdapter implements org.eclipse.ui.model.IWorkbenchAdapter {
	/** A scene and its objects adapt to the scene's tree adapter (the scene tree's content and labels). */
	static {
		org.eclipse.core.runtime.IAdapterFactory factory = new org.eclipse.core.runtime.IAdapterFactory() {
			@Override
			public <T> T getAdapter(Object element, Class<T> type) {
				CEModel model = element instanceof CEModel ? (CEModel) element
						: element instanceof ICELayerObject ? ((ICELayerObject) element).getModel() : null;
				CEModelTreeAdapter adapter = model == null ? null : CEModel.getCEModelTreeAdapter(model);
				return type.isInstance(adapter) ? type.cast(adapter) : null;
			}

			@Override
			public Class<?>[] getAdapterList() {
				return new Class<?>[] { org.eclipse.ui.model.IWorkbenchAdapter.class };
			}
		};
		adapterManager().registerAdapters(factory, CEModel.class);
		adapterManager().registerAdapters(factory, ICELayerObject.class);
	}

	/** The platform's adapter manager; in a plain JVM (no running platform) the same manager taken directly. */
	static org.eclipse.core.runtime.IAdapterManager adapterManager() {
		try {
			return org.eclipse.core.runtime.Platform.getAdapterManager();
		} catch (RuntimeException e) {
			return org.eclipse.core.internal.runtime.AdapterManager.getDefault();
		}
	}

	private final CEModel model;
	private final CELayerGroup root;

	CEModelTreeAdapter(CEModel model) {
		this.model = model;
		this.root = CELayerGroup.createRoot(model);
	}

	public CEModel getModel() {
		return model;
	}

	public CELayerGroup getRoot() {
		return root;
	}

	public CESelectionProvider getSelectionProvider() {
		return model.getSelectionProvider();
	}

	/** All groups below the root, at any depth. */
	public List<CELayerGroup> getGroups() {
		return root.getSubGroups();
	}

	/** The group holding the layer or group; for an object the group of its layer. */
	public CELayerGroup findParent(Object element) {
		if (element instanceof ICELayerObject) {
			element = ((ICELayerObject) element).getLayer();
		}
		return CELayerGroup.parentOf(element);
	}

	/**
	 * The parent shown in the tree: the layer of an object (its sublayer in a graph layer) or of a sublayer, else the
	 * group (none for top-level elements).
	 */
	public Object getTreeParent(Object element) {
		if (element instanceof ICELayerObject) {
			CELayer layer = ((ICELayerObject) element).getLayer();
			return layer instanceof CEGraphLayer ? ((CEGraphLayer<?, ?>) layer).sublayerOf(element) : layer;
		}
		if (element instanceof CELayer.ISublayerWorkbenchAdapter) {
			return ((CELayer.ISublayerWorkbenchAdapter) element).getLayer();
		}
		CELayerGroup parent = CELayerGroup.parentOf(element);
		return parent == root ? null : parent;
	}

	/** As workbench adapter of the scene (its top-level groups and layers) and of objects (no children). */
	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof CELayerGroup)
			return getChildren((CELayerGroup) element);
		return element instanceof CEModel ? root.getChildren(null) : new Object[0];
	}

	@Override
	public org.eclipse.jface.resource.ImageDescriptor getImageDescriptor(Object element) {
		return null;
	}

	@Override
	public String getLabel(Object element) {
		if (element instanceof CEGeometry || element instanceof CEGraphEdge)
			return ((org.corebounce.caf.IAdaptableObject) element).getLabel();
		return element instanceof CEModel ? ((CEModel) element).getName() : String.valueOf(element);
	}

	@Override
	public Object getParent(Object element) {
		return getTreeParent(element);
	}

	public Object[] getChildren(CELayerGroup group) {
		return (group == null ? root : group).getChildren(null);
	}

	/** The layers below the group (the root when null), at any depth, in tree order. */
	public List<CELayer> getAllLayers(CELayerGroup group) {
		return (group == null ? root : group).getRecursiveLayers();
	}

	/** The layer itself, or the layer of an object. */
	public CELayer getLayer(Object element) {
		return CEModelUtilities.getCELayerFor(element);
	}

	/** Adds (or moves) the element to the end of the group (the root when null). */
	public void addElementAt(CELayerGroup group, Object element) {
		(group == null ? root : group).addChild(element);
	}

	/** Adds (or moves) the element to the group (the root when null) at the index among its children. */
	public void addElementAtIndex(CELayerGroup group, Object element, int index) {
		(group == null ? root : group).addChildAt(element, index);
	}

	public void removeElement(Object element) {
		CELayerGroup parent = CELayerGroup.parentOf(element);
		if (parent != null) {
			parent.removeChild(element);
		}
	}

	/** Locked itself, through its layer, or through one of its groups. */
	public boolean isLockedObject(Object element) {
		if (element instanceof ICELayerObject || element instanceof CELayer.ISublayerWorkbenchAdapter) {
			element = getLayer(element);
		}
		if (element instanceof ILockable && ((ILockable) element).isLocked()) {
			return true;
		}
		for (CELayerGroup g = CELayerGroup.parentOf(element); g != null; g = g.getParent()) {
			if (g.isLocked()) {
				return true;
			}
		}
		return false;
	}

	public boolean isVisibleAndUnlocked(Object element) {
		if (isLockedObject(element)) {
			return false;
		}
		CELayer layer = getLayer(element);
		if (layer != null) {
			// an object of a hidden sublayer, and the sublayer, show as hidden
			Object sublayer = element instanceof ICELayerObject ? getTreeParent(element) : element;
			return layer.hasToBeDisplayed() && !(sublayer instanceof CELayer.ISublayerWorkbenchAdapter
					&& !((CELayer.ISublayerWorkbenchAdapter) sublayer).isVisible());
		}
		for (Object e = element; e instanceof CELayerGroup; e = ((CELayerGroup) e).getParent()) {
			if (!((CELayerGroup) e).isVisible()) {
				return false;
			}
		}
		return true;
	}

	public boolean hasToBeDisplayed(CELayer layer) {
		return layer.hasToBeDisplayed();
	}

	/** Brings the tree in line with the scene: layers of the scene missing from the tree join the root. */
	public void updateCEModelData() {
		List<CELayer> missing = new ArrayList<>();
		for (CELayer layer : model.getLayers()) {
			if (CELayerGroup.parentOf(layer) == null) {
				missing.add(layer);
			}
		}
		for (CELayer layer : missing) {
			root.addChild(layer);
		}
	}

	/** Applies pending changes of the hierarchy: brings it in line and tells the scene's listeners. */
	public void commitChanges() {
		updateCEModelData();
		model.fireDataStoreChanged(this);
	}
}
