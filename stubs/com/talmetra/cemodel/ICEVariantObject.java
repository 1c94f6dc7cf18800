// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import org.corebounce.caf.IAdaptableObject;

/** A scene element (layer or layer group) that carries a variant value (see {@link CEVariant}). */
public interface ICEVariantObject extends IAdaptableObject, com.esri.prt.clients.ce.IVariantObject {
	/** The variants of the scene the element is in (null while in none). */
	CEVariants getVariants();

	long getVariant();

	void setVariant(long variant);
}
