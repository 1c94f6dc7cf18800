// Stand-in for the host's scene model, written from the plug-in's calls: the variants of a scene.
package com.talmetra.cemodel;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.adapters.BooleanAdapter;
import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IntegerAdapter;
import org.corebounce.caf.FieldInfo;
import org.eclipse.swt.graphics.RGB;

/**
 * The variants of a scene in their order. {@link #DEFAULT_VARIANT} owns no bit (bit 0 of a value
 * tells a scenario object from a default one, see {@link CEVariant}); each added variant takes the
 * lowest free bit from 1 to 62.
 */
public class CEVariants {
	public static final CEVariant DEFAULT_VARIANT = new CEVariant("Default", "default", new RGB(255, 255, 255));
	private static final int MAX_VARIANTS = 62;
	private static final RGB[] COLORS = { new RGB(230, 25, 75), new RGB(60, 180, 75), new RGB(0, 130, 200),
			new RGB(245, 130, 48), new RGB(145, 30, 180), new RGB(70, 240, 240), new RGB(240, 50, 230) };

	private final CEModel model;
	private List<CEVariant> variants = new ArrayList<>();
	private CEVariant activeVariant = DEFAULT_VARIANT;
	private boolean defaultObjectsVisible = true;
	private final Fields fields = new Fields().add(this, "NAMES", new org.corebounce.adapters.ListAdapter<CEVariant>() {
		/** The variants (shown by their names); rows are added through the model, not here. */
		@Override
		protected List<CEVariant> getFromModel() {
			return variants;
		}

		@Override
		protected CEVariant createRow(CEVariant reference) {
			return null;
		}
	}).add(this, "ACTIVE_VARIANT_NAMES_INDEX", new IntegerAdapter() {
		@Override
		protected Integer getFromModel() {
			return getActiveVariantNamesIndex();
		}

		@Override
		protected void setModelTo(Integer value) {
			setActiveVariant(value == null || value <= 0 || value > variants.size() ? DEFAULT_VARIANT : variants.get(value - 1));
		}
	}).add(this, "DEFAULT_OBJECTS_VISIBLE", new BooleanAdapter() {
		@Override
		protected Boolean getFromModel() {
			return defaultObjectsVisible;
		}

		@Override
		protected void setModelTo(Boolean value) {
			setDefaultObjectsVisible(Boolean.TRUE.equals(value));
		}
	});

	public CEVariants(CEModel model) {
		this.model = model;
	}

	/** The fields "NAMES", "ACTIVE_VARIANT_NAMES_INDEX" and "DEFAULT_OBJECTS_VISIBLE"; their updaters hear of changes. */
	public FieldInfo getFieldInfo(String field) {
		return fields.get(field);
	}

	/** The live list; {@link #setVariants(List)} replaces it by a new one. */
	public List<CEVariant> getVariants() {
		return variants;
	}

	public void setVariants(List<CEVariant> order) {
		variants = new ArrayList<>(order);
		variantsUpdated();
	}

	public int size() {
		return variants.size();
	}

	public CEVariant get(int index) {
		return variants.get(index);
	}

	public int indexOf(CEVariant variant) {
		return variants.indexOf(variant);
	}

	public boolean canAddMoreVariants() {
		return variants.size() < MAX_VARIANTS;
	}

	/** Adds a variant at the end, giving it a free bit. The base variant is the one it is made from (may be null). */
	public void addNewVariant(CEVariant variant, CEVariant baseVariant) {
		addVariant(variant, variants.size());
	}

	/** Adds a new variant with the name and id at the end. */
	public void addNewVariant(String name, String id) {
		addNewVariant(new CEVariant(name, id, new RGB(255, 255, 255)), null);
	}

	public void addVariant(CEVariant variant, int index) {
		if (variant.mask == 0 || isMaskUsed(variant.mask)) {
			variant.mask = freeMask();
		}
		variants.add(Math.max(0, Math.min(index, variants.size())), variant);
		variantsUpdated();
	}

	private boolean isMaskUsed(long mask) {
		for (CEVariant v : variants) {
			if (v.mask == mask) {
				return true;
			}
		}
		return false;
	}

	private long freeMask() {
		for (int bit = 1; bit <= MAX_VARIANTS; bit++) {
			if (!isMaskUsed(1L << bit)) {
				return 1L << bit;
			}
		}
		throw new IllegalStateException("no free variant bit");
	}

	public void removeVariant(CEVariant variant) {
		variants.remove(variant);
		if (activeVariant == variant) {
			activeVariant = DEFAULT_VARIANT;
		}
		variantsUpdated();
	}

	public CEVariant getActiveVariant() {
		return activeVariant;
	}

	public void setActiveVariant(CEVariant variant) {
		activeVariant = variant == null ? DEFAULT_VARIANT : variant;
		refilterViews();
	}

	/** 0 for the default variant, else 1 + the index of the active variant. */
	public int getActiveVariantNamesIndex() {
		return activeVariant == DEFAULT_VARIANT ? 0 : variants.indexOf(activeVariant) + 1;
	}

	public boolean isDefaultObjectsVisible() {
		return defaultObjectsVisible;
	}

	public void setDefaultObjectsVisible(boolean visible) {
		defaultObjectsVisible = visible;
		refilterViews();
	}

	/** Whether the object shows in the active variant. */
	public boolean isVisible(Object object) {
		return isVisible(object, activeVariant);
	}

	/** Whether the object shows while the given variant is active (a layer's object without a variant of its own: as its layer). */
	public boolean isVisible(Object object, CEVariant variant) {
		if (!(object instanceof ICEVariantObject) && object instanceof ICELayerObject) {
			object = ((ICELayerObject) object).getLayer();
		}
		if (!(object instanceof ICEVariantObject)) {
			return true;
		}
		boolean defaultVariant = variant == null || variant == DEFAULT_VARIANT;
		CEVariant.VisibilityType type = (defaultVariant ? DEFAULT_VARIANT : variant).getVisibilityType((ICEVariantObject) object);
		return type == CEVariant.VisibilityType.VARIANT || type == CEVariant.VisibilityType.DEFAULT && (defaultVariant || defaultObjectsVisible);
	}

	public boolean isIdUnique(String id, CEVariant except) {
		for (CEVariant v : variants) {
			if (v != except && v.getId().equals(id)) {
				return false;
			}
		}
		return true;
	}

	/** The id itself if unique, else the id with the lowest free number appended. */
	public String uniquifyId(String id) {
		if (isIdUnique(id, null)) {
			return id;
		}
		int n = 1;
		while (!isIdUnique(id + n, null)) {
			n++;
		}
		return id + n;
	}

	/** A proposed new variant (not yet added): a free name, a free id and the next color. */
	public CEVariant getNewVariantProposal() {
		int n = variants.size() + 1;
		while (!isNameUnique("Scenario " + n)) {
			n++;
		}
		return new CEVariant("Scenario " + n, uniquifyId("S" + n), getColorProposal());
	}

	private boolean isNameUnique(String name) {
		for (CEVariant v : variants) {
			if (v.getName().equals(name)) {
				return false;
			}
		}
		return true;
	}

	public RGB getColorProposal() {
		return COLORS[variants.size() % COLORS.length];
	}

	/** Tells the scene that names, ids or colors of variants changed. */
	public void variantsUpdated() {
		fields.update("NAMES");
		fields.update("ACTIVE_VARIANT_NAMES_INDEX");
		model.fireDataStoreChanged(this);
	}

	/** Tells the scene that what is visible changed. */
	public void refilterViews() {
		fields.update("ACTIVE_VARIANT_NAMES_INDEX");
		fields.update("DEFAULT_OBJECTS_VISIBLE");
		model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, model, model.getLayers());
		model.fireDataStoreChanged(this);
	}
}
