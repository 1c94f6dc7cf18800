/*
 * Creates the adaptable inspector's input fields in grey-text style, passing null as the last
 * argument, and lays them out with the default inspector layout.
 */
package com.talmetra.ceui.inspectors;

import org.corebounce.adapters.IControlCallback;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.AdaptableInspector;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class AdaptableInspectorCombo extends AdaptableInspector {

	@Override
	protected void createInputFields(Composite parent, IAdaptableObject object, IControlCallback callback) {
		ObjectAdapterFactory.createInputFieldsGreyText(parent, object, callback, null);
	}

	@Override
	protected Layout createLayout() {
		return AbstractInspector.createDefaultLayout();
	}

}
