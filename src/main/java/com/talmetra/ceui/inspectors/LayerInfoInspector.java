/*
 * Collapsed inspector that shows read-only layer info built from the annotated getters of
 * LayerAttributes. The OID appears only when all selected layers share one UUID. The feature layer
 * and portal item URLs come from the sync data of a single selected layer, and their fields are
 * flagged hidden before the input fields are created. The portal URL field links to
 * OpenBrowserHandler, which opens the field's current value in a browser.
 */
package com.talmetra.ceui.inspectors;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.LayerSyncData;

import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.ISelectionHandler;
import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorInput;
import org.corebounce.inspectors.MultiEditInspector;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class LayerInfoInspector extends MultiEditInspector<CELayer>
{
	private LayerAttributes attrs = new LayerAttributes();

	@Override
	public void createPartControl(Inspector inspector, Composite parent, InspectorInput<CELayer> input)
	{
		createContent(parent);
		// Sets the HIDDEN flags before the fields are created from attrs below.
		attrs.updateSyncDataVisibility();
		ObjectAdapterFactory.createInputFieldsGreyText(getContent().get(), attrs, null, (Set<String>) null);

		pack(getContent().get());
	}

	@Override
	protected Layout createLayout() {
		return AbstractInspector.createDefaultLayout();
	}

	@Override
	public boolean isInitiallyCollapsed() {
		return true;
	}
	
	class LayerAttributes extends AdaptableHelper {

		private final static String F_OID = "OID";
		@AdaptableField(name = F_OID, prefix = "0")
		public String getOID() {
			// An OID is shown only when every selected layer has the same UUID.
			if(getInput().isEmpty())
				return null;
			// Compares every selected layer with the lead one; for example, two layers with
			// different UUIDs yield null, and the field stays empty.
			UUID uuid = getInput().getObject().getUUID();
			for(CELayer layer: getInput().getObjects(null)) {
				if(!uuid.equals(layer.getUUID()))
					return null;
			}
			return uuid.toString();
		}
		
		private final static String F_FEATURE_LAYER_URL = "FEATURE_LAYER_URL";
		@AdaptableField(name = F_FEATURE_LAYER_URL, prefix = "1")
		public String getFeatureServiceURL() {
			LayerSyncData sd = getSyncData();
			// Joins the service URL and layer id with '/', for example a service URL ending in
			// FeatureServer and id 0 give ".../FeatureServer/0".
			return sd==null? null : sd.getFeatureServiceUrl() + '/' + sd.getFsLayerId();
		}

		private final static String F_PORTAL_ITEM_URL = "PORTAL_ITEM_URL";
		@AdaptableField(name = F_PORTAL_ITEM_URL, prefix = "2", link = OpenBrowserHandler.class)
		public String getItemURL() {
			LayerSyncData sd = getSyncData();
			return sd==null? null : sd.getPortalUrl() + "/home/item.html?id=" + sd.getPortalItemID();
		}
		
		/**
		 * Returns sync data only when exactly one layer is selected.
		 */
		private LayerSyncData getSyncData() {
			if(getInput().isEmpty() || getInput().size()>1)
				return null;
			return getInput().getObject().getSyncData();
		}
		
		void updateSyncDataVisibility() {
			
			// Looks only at the lead layer: the fields are hidden when the input is empty, or when
			// that layer has no sync data or no feature service URL.
			boolean hidden = getInput().isEmpty() || getInput().getObject().getSyncData()==null || getInput().getObject().getSyncData().getFeatureServiceUrl()==null;
			setHidden(F_FEATURE_LAYER_URL, hidden);
			setHidden(F_PORTAL_ITEM_URL, hidden);
		}

		private void setHidden(String fieldName, boolean hidden) {
			Flags flags = getFieldInfo(fieldName).getFlags();
			if(hidden)
				flags.set(Flags.Flag.HIDDEN);
			else
				flags.remove(Flags.Flag.HIDDEN);
		}
	}

	/**
	 * Opens the browser on the string the clicked field currently holds.
	 */
	public static class OpenBrowserHandler implements ISelectionHandler {

		@Override
		public void handleSelection(Control control, IAdaptableObject entity, String attr) {
			WorkbenchUtilities.openBrowser((String) entity.getFieldInfo(attr).get());
		}

	}

}
