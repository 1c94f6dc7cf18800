// Stand-in for the host's scene model, written from the plug-in's calls: a layer of a scene and its objects.
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.BooleanAdapter;
import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.RGBAdapter;
import org.corebounce.adapters.StringAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.trans.IC3DRelocatable;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A layer holds its objects in order. It belongs to a scene while the scene holds it
 * ({@link CEModel#addLayer}); its place in the layer hierarchy is its parent group.
 */
public class CELayer implements IAttributeObject, ICEVariantObject, ICEModelProvider, ILockable, IVisibilityToggleable,
		IColor, IC3DRelocatable, IAdaptableObject, IStatisticsProvider {
	public static final Class<CELayer> TYPE = CELayer.class;

	/** Chooses which of a layer's objects are shown in 3D. */
	public interface IScene3DObjectFilter {
		boolean accept(CELayer layer, Object object);
	}

	/** Takes the objects of visible layers only (or of all layers), with or without the hidden ones of a layer. */
	public static class DefaultScene3DObjectFilter implements IScene3DObjectFilter {
		private final boolean visibleLayersOnly;
		private final boolean includeHiddenObjects;

		public DefaultScene3DObjectFilter(boolean visibleLayersOnly, boolean includeHiddenObjects) {
			this.visibleLayersOnly = visibleLayersOnly;
			this.includeHiddenObjects = includeHiddenObjects;
		}

		@Override
		public boolean accept(CELayer layer, Object object) {
			// the scenario an object shows in is each viewport's choice (its visibility filter), not asked here
			return !visibleLayersOnly || layer.hasToBeDisplayed();
		}
	}

	public static final IScene3DObjectFilter ALL_VISIBLE = new DefaultScene3DObjectFilter(true, false);

	/** A child a layer shows below itself in the scene tree (e.g. a part of an environment layer). */
	public interface ISublayerWorkbenchAdapter extends IVisibilityToggleable, org.eclipse.ui.model.IWorkbenchAdapter {
		int getSortCategory();

		/** The layer the sublayer belongs to. */
		CELayer getLayer();
	}

	private CEAttribute functionAttribute;

	/** The layer's attribute functions (e.g. the elevation of a map layer); null while it has none. */
	public CEAttribute getFunctionAttribute() {
		return functionAttribute;
	}

	public CEAttribute setFunctionAttribute(CEAttribute attribute) {
		functionAttribute = attribute;
		return attribute;
	}

	private UUID uuid = UUID.randomUUID();
	private String label;
	private CEModel model;
	CELayerGroup parent;
	private final List<ICELayerObject> objects = new ArrayList<>();
	private boolean visible = true;
	private boolean locked;
	private boolean colored;
	private C3DColor color;
	private long variant = CEVariants.DEFAULT_VARIANT.getMask();
	private boolean disposed;
	private final Fields fields = new Fields().add(this, "Name", new StringAdapter() {
		@Override
		protected String getFromModel() {
			return label;
		}

		@Override
		protected void setModelTo(String value) {
			setLabel(value);
		}
	}).add(this, "Colored", new BooleanAdapter() {
		@Override
		protected Boolean getFromModel() {
			return colored;
		}

		@Override
		protected void setModelTo(Boolean value) {
			setColored(Boolean.TRUE.equals(value));
		}
	}).add(this, "LayerColor", new RGBAdapter() {
		@Override
		protected RGB getFromModel() {
			return getRGBColor();
		}

		/** Choosing a colour colours the layer. */
		@Override
		protected void setModelTo(RGB value) {
			if (value != null)
				setColored(true);
			setColor(value == null ? null : new C3DColor(value));
		}
	}, new org.corebounce.caf.Flags(org.corebounce.caf.Flags.Flag.VISIBLE_OPTION));
	private LayerSyncData syncData;

	public CELayer() {
		this("Layer");
	}

	public CELayer(String label) {
		this.label = label;
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}

	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	@Override
	public int getSubObjId() {
		return -1;
	}

	@Override
	public Object getContainer() {
		return model;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String getLabel(Object element) {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		fields.update("Name");
		fireChanged(ChangeCore.Change.PROPERTY_CHANGED, model, this);
	}

	@Override
	public FieldInfo[] getFieldInfos() {
		return fields.all();
	}

	@Override
	public FieldInfo getFieldInfo(String field) {
		return fields.get(field);
	}

	@Override
	public CEVariants getVariants() {
		return model == null ? null : model.getVariants();
	}

	@Override
	public CEModel getModel() {
		return model;
	}

	public void setModel(CEModel model) {
		this.model = model;
	}

	/** The objects in order (read only). */
	public List<ICELayerObject> getLayerObjects() {
		return Collections.unmodifiableList(objects);
	}

	/** With copy true a snapshot, safe to keep while the layer changes. */
	public List<ICELayerObject> getLayerObjects(boolean copy) {
		return copy ? new ArrayList<>(objects) : getLayerObjects();
	}

	public int getLayerObjectCount() {
		return objects.size();
	}

	/**
	 * Adds and removes objects. The added ones join this layer (leaving the one they were in), the
	 * removed ones leave it (and the scene's selection). The scene's units are told (ADDED / PRE_DELETE).
	 */
	public void modify(Collection<? extends ICELayerObject> add, Collection<? extends ICELayerObject> remove,
			boolean interactive) {
		if (remove != null && !remove.isEmpty()) {
			List<ICELayerObject> removed = new ArrayList<>();
			for (ICELayerObject o : remove) {
				if (objects.contains(o)) {
					removed.add(o);
				}
			}
			fireChanged(ChangeCore.Change.PRE_DELETE, this, removed);
			for (ICELayerObject o : removed) {
				objects.remove(o);
				o.setLayer(null);
			}
			if (model != null) {
				model.getSelectionProvider().removeFromSelection(removed);
			}
		}
		if (add != null && !add.isEmpty()) {
			List<ICELayerObject> added = new ArrayList<>();
			for (ICELayerObject o : add) {
				if (o.getLayer() != null && o.getLayer() != this) {
					o.getLayer().modify(null, Collections.singleton(o), interactive);
				}
				if (!objects.contains(o)) {
					objects.add(o);
					o.setLayer(this);
					added.add(o);
				}
			}
			fireChanged(ChangeCore.Change.ADDED, this, added);
		}
	}

	private String sortAttribute;

	/** The attribute (name) whose float value orders the layer's objects in the scene tree; null for none. */
	public String getSortAttribute() {
		return sortAttribute;
	}

	public void setSortAttribute(String sortAttribute) {
		this.sortAttribute = sortAttribute;
	}

	/** In the scene tree a layer shows its objects. */
	@Override
	public Object[] getChildren(Object element) {
		return objects.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return parent == null || parent.isRoot() ? null : parent;
	}

	@Override
	public Statistics getStatistics() {
		for (ICELayerObject o : objects) {
			if (model != null && model.getSelectionProvider().isSelected(o)) {
				return new Statistics(true);
			}
		}
		return new Statistics(false);
	}

	/** Adds to the set the objects that go when the object is deleted: the object itself. */
	public void expandForDelete(ICELayerObject object, Set<ICELayerObject> toDelete) {
		toDelete.add(object);
	}

	/** The objects of this layer (and the layer itself if it is shown in 3D) the filter takes. */
	public void getScene3DObjects(IScene3DObjectFilter filter, Collection<? super IC3DObject> result) {
		if (this instanceof IC3DObject && filter.accept(this, this)) {
			result.add((IC3DObject) this);
		}
		for (ICELayerObject o : objects) {
			if (o instanceof IC3DObject && filter.accept(this, o)) {
				result.add((IC3DObject) o);
			}
		}
	}

	public Collection<IC3DObject> getScene3DObjects(IScene3DObjectFilter filter) {
		List<IC3DObject> result = new ArrayList<>();
		getScene3DObjects(filter, result);
		return result;
	}

	/**
	 * A manager keeping the layer's shown objects in the contexts of the scene's render hosts: refresh
	 * replaces the objects shown before by the current ones, dispose takes them out.
	 */
	public ICEModelUI.IScene3DLayerManager createScene3DLayerManager(C3DScene scene) {
		return new ICEModelUI.IScene3DLayerManager() {
			private Collection<IC3DObject> shown = new ArrayList<>();

			@Override
			public void refresh(C3DScene s) {
				Collection<IC3DObject> current = getScene3DObjects(ALL_VISIBLE);
				for (IC3DRenderHost host : s.getAttachedRenderHosts()) {
					host.getC3DContext().removeObjects(shown);
					host.getC3DContext().addObjects(current);
				}
				shown = current;
			}

			@Override
			public void dispose(C3DScene s) {
				for (IC3DRenderHost host : s.getAttachedRenderHosts()) {
					host.getC3DContext().removeObjects(shown);
				}
				shown = new ArrayList<>();
			}
		};
	}

	/** Shown when the layer and all its groups are visible and the active variant shows its groups (each viewport's filter shows the layer's scenarios). */
	public boolean hasToBeDisplayed() {
		if (!visible) {
			return false;
		}
		for (CELayerGroup g = parent; g != null; g = g.parent) {
			if (!g.isVisible() || model != null && !g.isRoot() && !model.getVariants().isVisible(g)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;
			fireChanged(ChangeCore.Change.PROPERTY_CHANGED, model, this);
		}
	}

	@Override
	public void toggleVisibility(TreeItem item) {
		setVisible(!visible);
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public void setLocked(boolean locked, TreeItem item) {
		this.locked = locked;
		fireChanged(ChangeCore.Change.PROPERTY_CHANGED, model, this);
	}

	/** True when the layer or one of its groups is locked. */
	public boolean getGroupHierarchyLockState() {
		if (locked) {
			return true;
		}
		for (CELayerGroup g = parent; g != null; g = g.parent) {
			if (g.isLocked()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public C3DColor getColor() {
		return colored ? color : null;
	}

	@Override
	public C3DColor getColorNoFlag() {
		return color;
	}

	@Override
	public void setColor(C3DColor color) {
		this.color = color;
		fields.update("LayerColor");
		fireChanged(ChangeCore.Change.PROPERTY_CHANGED, model, this);
	}

	@Override
	public boolean isColored() {
		return colored;
	}

	@Override
	public void setColored(boolean colored) {
		this.colored = colored;
		fields.update("Colored");
	}

	/** The layer's link to an online feature layer, or null. */
	public LayerSyncData getSyncData() {
		return syncData;
	}

	public void setSyncData(LayerSyncData syncData) {
		this.syncData = syncData;
	}

	public RGB getRGBColor() {
		return color == null ? new RGB(255, 255, 255) : color.getRGB();
	}

	@Override
	public long getVariant() {
		return variant;
	}

	@Override
	public void setVariant(long variant) {
		this.variant = variant;
		fireChanged(ChangeCore.Change.PROPERTY_CHANGED, model, this);
	}

	/** Moves the objects that follow the origin. */
	@Override
	public void relocate(double dx, double dy, double dz) {
		for (ICELayerObject o : objects) {
			if (o instanceof IC3DRelocatable) {
				((IC3DRelocatable) o).relocate(dx, dy, dz);
			}
		}
	}

	/** Releases the layer's objects; their attributes leave the scene the layer is in. */
	public void dispose() {
		if (disposed) {
			return;
		}
		disposed = true;
		if (parent != null) {
			parent.removeChild(this);
		}
		if (model != null) {
			model.getAttributeMap().removeObjects(objects);
			model.getAttributeMap().removeObjects(Collections.singleton(this));
		}
		for (ICELayerObject o : objects) {
			o.setLayer(null);
		}
		objects.clear();
	}

	/** Disposes the layer as a member of the given scene. */
	public void dispose(CEModel model) {
		setModel(model);
		dispose();
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** A new empty layer of the same class, label, visibility, lock, color and variant. */
	protected CELayer createEmptyCopy() {
		CELayer copy = CELayerFactory.createLayer(getClass());
		copy.label = label;
		copy.visible = visible;
		copy.locked = locked;
		copy.colored = colored;
		copy.color = color;
		copy.variant = variant;
		return copy;
	}

	void fireChanged(ChangeCore.Change change, Object node, Object elements) {
		if (model != null && node != null) {
			model.getChangeCore().change(change, node, elements);
		}
	}

	@Override
	public String toString() {
		return label;
	}
}
