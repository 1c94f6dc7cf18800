package com.talmetra.ceui.views;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;

import org.corebounce.lib3d2.IC3DObject;

/**
 * Factory class that implements an {@link IVariantVisibilityFilterFactory},
 * that will create an instance of
 * {@link VariantVisibilityFilterFactory.VariantVisibilityFilter}.
 */
public class VariantVisibilityFilterFactory implements IVariantVisibilityFilterFactory {

	/** {@inheritDoc} */
	public IVariantVisibilityFilter createFilter(CEModel model) {
		// Each filter is bound to the model it was created for.
		return new VariantVisibilityFilter(model);
	}

	/**
	 * Filter class implementing {@link IVariantVisibilityFilter}. This is an
	 * internal class to the framework, so do not instantiate.
	 */
	static class VariantVisibilityFilter implements IVariantVisibilityFilter {
		private CEModel model;

		public VariantVisibilityFilter(CEModel textModel) {
			this.model = textModel;
		}

		/** {@inheritDoc} */
		public boolean isVisible(IC3DObject obj, CEVariant visibleVariant) {
			// Asks the model's variants on every call, so the result follows the current state;
			// the model must be non-null.
			return model.getVariants().isVisible(obj, visibleVariant);
		}
	}

}
