/*
 * Contract for an object whose selected CEVariant can be read and replaced.
 */
package com.talmetra.ceui;

import com.talmetra.cemodel.CEVariant;

public interface IPartWithVariantSelector {

	public CEVariant getSelectedVariant();

	public void setSelectedVariant(CEVariant pVariant);
	
}
