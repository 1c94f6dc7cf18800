package com.talmetra.ceui.views;

import com.talmetra.cemodel.CEVariant;

import org.corebounce.lib3d2.IC3DObject;

/**
 * Answers whether a model object is visible under the given variant.
 */
public interface IVariantVisibilityFilter {
	boolean isVisible(IC3DObject modelObject,CEVariant variant);
}
