// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import org.corebounce.adapters.IStorableAdaptableObject;
import org.eclipse.jface.wizard.WizardDialog;

/** The settings of an algorithm, edited in its wizard and storable as presets. */
public interface ICEAlgoAttributes extends IStorableAdaptableObject {
	/** The wizard dialog the attributes are edited in (null outside a wizard). */
	void setWizardDialog(WizardDialog dialog);
}
