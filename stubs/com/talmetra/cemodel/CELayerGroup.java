// Stand-in for the host's scene model, written from the plug-in's calls: a group of the layer hierarchy.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.StringAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.lib3d2.C3DColor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.model.IWorkbenchAdapter;

/** Holds layers and groups in order. The root group of a scene has no parent. */
public class CELayerGroup implements IWorkbenchAdapter, ICEVariantObject, ICEModelProvider, ILockable,
		IVisibilityToggleable, IColor, IStatisticsProvider {
	private CEModel model;
	private String label;
	CELayerGroup parent;
	private final List<Object> children = new ArrayList<>();
	private boolean root;
	private boolean expanded = true;
	private boolean visible = true;
	private boolean locked;
	private boolean colored;
	private C3DColor color;
	private long variant = CEVariants.DEFAULT_VARIANT.getMask();
	private Statistics statistics;
	private final Fields fields = new Fields().add(this, "Name", new StringAdapter() {
		@Override
		protected String getFromModel() {
			return label;
		}

		@Override
		protected void setModelTo(String value) {
			setLabel(value);
		}
	});

	public CELayerGroup(CEModel model, String label) {
		this.model = model;
		this.label = label;
	}

	static CELayerGroup createRoot(CEModel model) {
		CELayerGroup group = new CELayerGroup(model, "root");
		group.root = true;
		return group;
	}

	public boolean isRoot() {
		return root;
	}

	@Override
	public CEModel getModel() {
		return model;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		fields.update("Name");
		changed();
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

	/** Moves the group (not its children) to another scene, e.g. from the clipboard. */
	public void setModel(CEModel model) {
		this.model = model;
	}

	/** Computed when first asked after a {@link #resetStatistics()}. */
	@Override
	public Statistics getStatistics() {
		if (statistics == null) {
			boolean selected = false;
			for (CELayer layer : getRecursiveLayers()) {
				selected |= model.getSelectionProvider().isSelected(layer) || layer.getStatistics().isSubComponentSelected();
			}
			statistics = new Statistics(selected);
		}
		return statistics;
	}

	/** Drops the counts of this group and all groups below it. */
	public void resetStatistics() {
		statistics = null;
		for (CELayerGroup g : getSubGroups()) {
			g.statistics = null;
		}
	}

	@Override
	public String getLabel(Object o) {
		return o == this || o == null ? label : o.toString();
	}

	public CELayerGroup getParent() {
		return parent;
	}

	@Override
	public Object getParent(Object o) {
		return parent;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	/**
	 * The direct children in order (the argument is ignored). A layer the scene no longer holds
	 * keeps its place here but is left out until the scene holds it again.
	 */
	@Override
	public Object[] getChildren(Object o) {
		return shownChildren().toArray();
	}

	private List<Object> shownChildren() {
		List<Object> result = new ArrayList<>(children.size());
		for (Object child : children) {
			if (!(child instanceof CELayer) || ((CELayer) child).getModel() != null) {
				result.add(child);
			}
		}
		return result;
	}

	public void addChild(Object child) {
		addChildAt(child, Integer.MAX_VALUE);
	}

	/** Adds the child right after the given one; at the end when that is null or not a child. */
	public void addChildAfter(Object child, Object after) {
		detach(child);
		int index = after == null ? -1 : shownChildren().indexOf(after);
		addChildAt(child, index < 0 ? Integer.MAX_VALUE : index + 1);
	}

	/** Adds the child at the index among the shown children. */
	void addChildAt(Object child, int index) {
		detach(child);
		List<Object> shown = shownChildren();
		int raw = index >= shown.size() ? children.size() : children.indexOf(shown.get(Math.max(0, index)));
		children.add(raw, child);
		setParent(child, this);
		changed();
	}

	void removeChild(Object child) {
		if (children.remove(child)) {
			setParent(child, null);
			changed();
		}
	}

	private static void detach(Object child) {
		CELayerGroup old = parentOf(child);
		if (old != null) {
			old.removeChild(child);
		}
	}

	static CELayerGroup parentOf(Object element) {
		if (element instanceof CELayer) {
			return ((CELayer) element).parent;
		}
		if (element instanceof CELayerGroup) {
			return ((CELayerGroup) element).parent;
		}
		return null;
	}

	private static void setParent(Object element, CELayerGroup parent) {
		if (element instanceof CELayer) {
			((CELayer) element).parent = parent;
		} else if (element instanceof CELayerGroup) {
			((CELayerGroup) element).parent = parent;
		}
	}

	/** Whether the element is a direct child of this group. */
	public boolean isChild(Object element) {
		return shownChildren().contains(element);
	}

	/** The layers of this group and of all groups below it, in tree order. */
	public List<CELayer> getRecursiveLayers() {
		List<CELayer> result = new ArrayList<>();
		for (Object child : shownChildren()) {
			if (child instanceof CELayer) {
				result.add((CELayer) child);
			} else if (child instanceof CELayerGroup) {
				result.addAll(((CELayerGroup) child).getRecursiveLayers());
			}
		}
		return result;
	}

	/** The groups below this one, at any depth. */
	public List<CELayerGroup> getSubGroups() {
		List<CELayerGroup> result = new ArrayList<>();
		for (Object child : children) {
			if (child instanceof CELayerGroup) {
				result.add((CELayerGroup) child);
				result.addAll(((CELayerGroup) child).getSubGroups());
			}
		}
		return result;
	}

	/** A copy of the group with copies of all its layers (added to the scene) and groups. */
	public static CELayerGroup copyHierarchy(CELayerGroup group) {
		CELayerGroup copy = new CELayerGroup(group.model, group.label);
		copy.visible = group.visible;
		copy.locked = group.locked;
		copy.colored = group.colored;
		copy.color = group.color;
		copy.variant = group.variant;
		copy.expanded = group.expanded;
		for (Object child : group.shownChildren()) {
			if (child instanceof CELayer) {
				copy.addChild(CEModelUtilities.copyLayer(group.model, (CELayer) child, null, false));
			} else if (child instanceof CELayerGroup) {
				copy.addChild(copyHierarchy((CELayerGroup) child));
			}
		}
		return copy;
	}

	/** Shows or hides the layer's objects in 3D (as its visibility in the hierarchy says). */
	public void setVisibility(CELayer layer, boolean shown) {
		if (model != null) {
			model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, model, layer);
		}
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (model != null) {
			model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, model, getRecursiveLayers());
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
	}

	@Override
	public boolean isColored() {
		return colored;
	}

	@Override
	public void setColored(boolean colored) {
		this.colored = colored;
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
	}

	private void changed() {
		if (model != null) {
			model.fireDataStoreChanged(this);
		}
	}

	@Override
	public String toString() {
		return label;
	}
}
