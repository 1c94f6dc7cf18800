/*
 * Visibility filter for 3D objects that combines one filter from each registered factory, each
 * created for the current model. An object is visible only if every filter accepts it for the
 * current visible variant, so with no filters everything is visible. setModel rebuilds the filters
 * from the extension registry, and clear drops the model, the variant and the filters.
 * updateVisibility reloads a context's objects from the model and announces a property change.
 */
package com.talmetra.ceui.views;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.CEScene;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DVisibilityFilter;
import org.corebounce.rcp.ExtensionRegistry;

public class VisibleVariantFilter implements IC3DVisibilityFilter {

	private CEModel model;
	private CEVariant visibleVariant;
	private List<IVariantVisibilityFilter> filters = new ArrayList<IVariantVisibilityFilter>();
	
	public boolean isVisible(IC3DObject obj) {
		for (int i = 0; i < filters.size(); i++){
			// Returns at the first filter that rejects the object.
			if (!filters.get(i).isVisible(obj, visibleVariant)){
				return false;	
			}
		}
		return true;
	}
	
	public CEVariant getVisibleVariant() {
		return visibleVariant;
	}

	/**
	 * Sets the visible variant.
	 * 
	 * @param variantToShow
	 *            the {@link CEVariant} to be shown in the viewport
	 */
	public void setVisibleVariant(CEVariant variantToShow) {
		this.visibleVariant = variantToShow;
	}

	/**
	 * Sets the visible variant to the model's active variant.
	 */
	public void resetVisibleVariantToActiveVariant() {
		// Requires a model to have been set.
		visibleVariant = model.getVariants().getActiveVariant();
	}
	
	public void setModel(CEModel model) {
		this.model = model;
		initFilters();
	}
	
	public void initFilters() {
		// The extension registry is read again on each call, so factories are re-queried every
		// time the model changes.
		ExtensionRegistry variantVisibilityFilterFactoryRegistry = new ExtensionRegistry(
				Activator.ID, "variantVisibilityFilterFactory");
		filters.clear();
		for (IVariantVisibilityFilterFactory extension : (Collection<IVariantVisibilityFilterFactory>) (Collection) variantVisibilityFilterFactoryRegistry
				.getRegistry().values()) {
			IVariantVisibilityFilter filter = extension.createFilter(model);
			// A factory that returns null adds no filter for this model.
			if (filter != null) {
				filters.add(filter);
			}

		}
	}
	
	public CEModel getModel() {
		return model;
	}
	
	public void clear() {
		model = null;
		visibleVariant = null;
		// After this, isVisible accepts every object until a model is set again.
		filters.clear();
	}

	public void updateVisibility(C3DContext context) {
		// Requires a model; the context is un-isolated, its objects are replaced with the model's
		// objects, and then a property change on the model's layers is announced.
		context.isolate(false);
		context.clearObjects();
		context.addObjects(CEScene.getModelObjects(model));
		model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, model, model.getLayers());
	}
	
}
