package com.talmetra.ceui.views;

import com.talmetra.cemodel.CEModel;

/**
 * Builds a variant visibility filter for a given CEModel.
 */
public interface IVariantVisibilityFilterFactory {
	IVariantVisibilityFilter createFilter(CEModel model);
}
