// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

/** Where a layer is synchronized to: a feature service layer and its portal item. */
public class LayerSyncData {
	private final String featureServiceUrl;
	private final int fsLayerId;
	private final String portalUrl;
	private final String portalItemID;
	private final java.util.Map<String, Field> fields = new java.util.HashMap<>();

	/** A field of the feature layer an object attribute is synchronized with. */
	public static class Field {
		private final String name;
		private final boolean editable;

		public Field(String name, boolean editable) {
			this.name = name;
			this.editable = editable;
		}

		public String getName() {
			return name;
		}

		public boolean isEditable() {
			return editable;
		}
	}

	public LayerSyncData(String featureServiceUrl, int fsLayerId, String portalUrl, String portalItemID) {
		this.featureServiceUrl = featureServiceUrl;
		this.fsLayerId = fsLayerId;
		this.portalUrl = portalUrl;
		this.portalItemID = portalItemID;
	}

	public String getFeatureServiceUrl() {
		return featureServiceUrl;
	}

	public int getFsLayerId() {
		return fsLayerId;
	}

	public String getPortalUrl() {
		return portalUrl;
	}

	public String getPortalItemID() {
		return portalItemID;
	}

	public void addField(Field field) {
		fields.put(field.getName(), field);
	}

	/** The feature layer field of the attribute name, or null. */
	public Field getField(String name) {
		return fields.get(name);
	}
}
