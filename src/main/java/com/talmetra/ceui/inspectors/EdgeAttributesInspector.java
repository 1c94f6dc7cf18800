/*
 * Edits per-edge attributes of the selected edges in a multi-edit inspector. createAdapters makes
 * one field per EdgeAttribute value, using a double or string adapter by the attribute's type.
 * Field keys get a fixed prefix, and fields are sorted by enum ordinal. Shown values come from the
 * lead edge, read from its geometry's attribute-map array at the edge's absolute index. Writes go
 * to every selected edge. isVisible reports whether the lead geometry holds any edge-attribute
 * array.
 */
package com.talmetra.ceui.inspectors;

import com.esri.lang.cga.CGABackendInfo;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.EdgeAttribute;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.DoubleAdapter;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.adapters.StringAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.swt.widgets.Composite;

public class EdgeAttributesInspector extends MultiEditInspector<C3DBufferGeometry.Edge> {
	private static final String ATTR_PREFIX = "edgeAttributes_";
	private AdaptableHelper adaptable;
	@Override
	public void createPartControl(Inspector inspector, Composite composite) {
		createContent(composite);
		createAdapters();
		ObjectAdapterFactory.createInputFields(getContent().get(), adaptable);
		for (FieldInfo info : adaptable.getFieldInfos()) {
			info.getAdapter().update();
		}
	}

	/**
	 * Returns the geometry to which the edge belongs
	 */
	private CEGeometry getGeometry(C3DBufferGeometry.Edge edge) {
		// The cast through Object forces the edge's container to CEGeometry, which every method
		// here assumes.
		return (CEGeometry) (Object) edge.getContainer();
	}

	private CEObjectAttributeMap getAttributeMap() {
		// The lead edge's model map is used for all writes too, so selected edges are assumed to
		// share one model.
		return getGeometry(getInput().getObject()).getModel().getAttributeMap();
	}
	
	/**
	 * Gets the first selected edge's attribute value for the specified attribute,
	 * or null if the edge has no value for it
	 * @param key
	 */
	private Object getLeadObjectValue(String key) {
		C3DBufferGeometry.Edge edge = getInput().getObject();
		CEGeometry geom = getGeometry(edge);
		int absIndex = edge.getAbsoluteIndex();
		// Indices past the stored array mean no value; for example, with array size 3, index 5
		// returns null.
		if (absIndex < getAttributeMap().getArraySize(geom, key)) {
			Object array = getAttributeMap().getArray(geom, key);
			return ArrayUtilities.get(array, absIndex);
		}
		return null;
	}
	
	/**
	 * Sets the specified attribute of all selected edges to value
	 * @param key
	 * @param value
	 */
	void setValue(String key, Object value) {
		CEObjectAttributeMap attrMap = getAttributeMap();
		// Unlike the getters, which read only the lead edge, this loops over every selected edge.
		for (C3DBufferGeometry.Edge objEdge : (C3DBufferGeometry.Edge[]) getInput().getObjects(null)) {
			int absEdge = objEdge.getAbsoluteIndex();
			CEGeometry geom = getGeometry(objEdge);
			CGABackendInfo.SimpleType type = null;
			// The value's runtime type picks the storage: a Double goes to a float array, anything
			// else is cast to String.
			if (value instanceof Double){
				attrMap.put(geom, key, absEdge, ((Double)value).doubleValue());					
				type = CGABackendInfo.SimpleType.FLOAT;
			} else {
				attrMap.put(geom, key, absEdge, (String)value);
				type = CGABackendInfo.SimpleType.STR;
			}
			
			int numEdges = geom.getEdgeCount();
			// After the put, the array is resized to the geometry's edge count when the sizes
			// differ. For example, a 12-edge geometry with a 4-slot array grows to 12 slots.
			if (attrMap.getArraySize(geom,key) != numEdges)
				attrMap.resizeArray(type, geom.getUUID(), geom.getSubObjId(),  key, numEdges);
		}
	}

	private void createAdapters() {
		adaptable=new AdaptableHelper();
		for (EdgeAttribute attr : EdgeAttribute.values()) {
			Flags flags = new Flags();
			AbstractAdapter<?> widgetModel = null;
			if (attr.getType() == CGABackendInfo.SimpleType.FLOAT){
				widgetModel = new DoubleAttributeAdapter(attr.getArrayKey());
			} else {
				widgetModel = new StringAttributeAdapter(attr.getArrayKey());
			}
				// The sort key is the enum ordinal, so fields appear in EdgeAttribute declaration
				// order.
				adaptable.add(ATTR_PREFIX+attr.getJsonName(), (AbstractAdapter<?>) widgetModel, flags )
					.setSortKey(Integer.toString(attr.ordinal()));
		}
	}
	
	public boolean isVisible() {
		CEObjectAttributeMap attributeMap = getAttributeMap();
		CEGeometry geom = getGeometry(getInput().getObject());
		for (EdgeAttribute attr : EdgeAttribute.values()) {
			// The type check must match, so an array stored under the key with another type does
			// not count.
			if (attributeMap.hasArray(attr.getType(), geom, attr.getArrayKey()))
				return true;
		}
		return false;
	}
	
	@SuppressWarnings("serial")
	private class StringAttributeAdapter extends StringAdapter {
		String attributeKey;
		public StringAttributeAdapter(String key) {
			this.attributeKey = key;
		}

		@Override
		protected String getFromModel() {
			Object lead = getLeadObjectValue(attributeKey);
			if (lead instanceof String)
				return CEObjectAttributeMap.formatStringValueForDisplay((String)lead);
			// Missing or non-string values are shown as the text NULL.
			return "NULL";
		}

		@Override
		protected void setModelTo(String newValue) {
			// Typing NULL is stored as a fixed marker string instead of the literal text.
			if ("NULL".equals(newValue))
				newValue = "\ue000";
			EdgeAttributesInspector.this.setValue(attributeKey, newValue);
		}
	}
	
	@SuppressWarnings("serial")
	private class DoubleAttributeAdapter extends DoubleAdapter {
		String attributeKey;
		public DoubleAttributeAdapter(String key){
			this.attributeKey=key;
		}

		@Override
		protected Double getFromModel() {
			Object lead = getLeadObjectValue(attributeKey);
			if (lead instanceof Double)
				return (Double) lead;
			// NaN is shown when the lead edge has no numeric value.
			return Double.NaN;
		}

		@Override
		protected void setModelTo(Double newValue) {
			EdgeAttributesInspector.this.setValue(attributeKey, newValue);
		}
	}
}
