// Stand-in for the host's scene model, written from the plug-in's calls: a layer of the scene's environment.
package com.talmetra.cemodel.environment;

import com.talmetra.cemodel.CELayer;

/** A layer describing the scene's surroundings (light, panorama); it is never copied or deleted by edits. */
public class CEEnvironmentLayer extends CELayer {
	/** The layer's own settings (besides the fields of every layer). */
	private final org.corebounce.adapters.AdaptableHelper settings = new org.corebounce.adapters.AdaptableHelper(this);

	public CEEnvironmentLayer(String label) {
		super(label);
	}

	/**
	 * Adds a setting shown as a field: its value is the layer's attribute of that name in the scene
	 * (so it is saved with the scene), the default while the layer is in no scene or the attribute is unset.
	 */
	protected void addSetting(String field, String attribute, Object defaultValue) {
		org.corebounce.caf.AbstractAdapter<?> adapter = defaultValue instanceof Double ? new org.corebounce.adapters.DoubleAdapter() {
			@Override
			protected Double getFromModel() {
				Object v = getModel() == null ? null : getModel().getAttributeMap().get(CEEnvironmentLayer.this, attribute);
				return v instanceof Number ? ((Number) v).doubleValue() : (Double) defaultValue;
			}

			@Override
			protected void setModelTo(Double value) {
				put(attribute, value);
			}
		} : new org.corebounce.adapters.StringAdapter() {
			@Override
			protected String getFromModel() {
				Object v = getModel() == null ? null : getModel().getAttributeMap().get(CEEnvironmentLayer.this, attribute);
				return v == null ? String.valueOf(defaultValue) : String.valueOf(v);
			}

			@Override
			protected void setModelTo(String value) {
				put(attribute, value);
			}
		};
		settings.add(field, adapter, null);
	}

	private void put(String attribute, Object value) {
		if (getModel() == null)
			throw new UnsupportedOperationException("layer in no scene");
		getModel().getAttributeMap().put(this, attribute, value);
	}

	@Override
	public org.corebounce.caf.FieldInfo[] getFieldInfos() {
		java.util.List<org.corebounce.caf.FieldInfo> all = new java.util.ArrayList<>(java.util.Arrays.asList(super.getFieldInfos()));
		all.addAll(java.util.Arrays.asList(settings.getFieldInfos()));
		return all.toArray(new org.corebounce.caf.FieldInfo[0]);
	}

	@Override
	public org.corebounce.caf.FieldInfo getFieldInfo(String field) {
		org.corebounce.caf.FieldInfo info = super.getFieldInfo(field);
		return info != null ? info : settings.getFieldInfo(field);
	}
}
