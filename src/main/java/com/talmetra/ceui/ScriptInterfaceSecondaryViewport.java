package com.talmetra.ceui;

import com.talmetra.ceui.inspectors.AssetInspector;
import com.talmetra.ceui.inspectors.CGAInspector;
import com.talmetra.ceui.inspectors.MatAssetInspector;
import com.talmetra.ceui.views.CEModelHierarchyView;

import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.script.ScriptMethod;

/**
 * Prescriptor interface for secondary viewport getters
 */
public class ScriptInterfaceSecondaryViewport {



	/**
	 * Gets the Model Hierarchy view.
	 * @return returns opened Model Hierarchy view.
	 */
	@ScriptMethod(
			name="getModelHierarchy",
			description="Gets the Model Hierarchy view.",
			returnDescription="opened Model Hierarchy view."
		)
	public static C3DOnscreen getModelHierarchy() {
		// Returns the first shared canvas with the Model Hierarchy ID, or null when that view is
		// not open.
		for(C3DOnscreen child : C3DUtilities.getSharedCanvases()) {
			if(CEModelHierarchyView.CE3D_ID.equals(child.getID())) {
				return child;
			}
		}
		return null;
	}



	/**
	 * Gets the Navigator Preview 3D view.
	 * @return returns opened Navigator Preview 3D view.
	 */
	@ScriptMethod(
			name="getNavigatorPreview",
			description="Gets the Navigator Preview 3D view.",
			returnDescription="opened Navigator Preview 3D view."
		)
	public static C3DOnscreen getNavigatorPreview() {
		for(C3DOnscreen child : C3DUtilities.getSharedCanvases()) {
			// Any of the three inspector previews counts. If several are open, the first in canvas
			// order is returned.
			if(CGAInspector.CE3D_ID.equals(child.getID()) || AssetInspector.CE3D_ID.equals(child.getID()) || MatAssetInspector.CE3D_ID.equals(child.getID())) {
				return child;
			}
		}
		return null;
	}



}
