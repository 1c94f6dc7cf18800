// Stand-in for the host's adaptable-object framework, written from the plug-in's calls.
package org.corebounce.caf;

import org.eclipse.swt.widgets.Control;

/** Runs when the link or button of a field is selected. */
public interface ISelectionHandler {
	void handleSelection(Control control, IAdaptableObject entity, String attr);
}
