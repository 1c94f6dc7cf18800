// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

import org.corebounce.caf.IAdaptableObject;
import org.eclipse.swt.widgets.Text;

/** Told of each text field the factory creates for a field, to decorate or configure it. */
public interface IControlCallback {
	void configure(IAdaptableObject fieldObject, String fieldId, Text control);
}
