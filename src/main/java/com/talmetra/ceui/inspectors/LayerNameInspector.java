/*
 * Inspector that shows only the Name field, using the default layout with its top margin moved to
 * the bottom.
 */
package com.talmetra.ceui.inspectors;

import java.util.Collections;
import java.util.Set;

import org.corebounce.adapters.IControlCallback;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.AdaptableInspector;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class LayerNameInspector extends AdaptableInspector
{
	/**
	 * Limits field creation to the single Name field.
	 */
	public static final Set<String> FIELDS = Collections.singleton("Name");

	@Override
	protected void createInputFields(Composite composite, IAdaptableObject object, IControlCallback callback)
	{
		ObjectAdapterFactory.createInputFieldsGreyText(composite, object, callback, FIELDS);
	}

	@Override
	protected Layout createLayout()
	{
		return createLayoutWithoutTopMargin();
	}

	/**
	 * marginHeight pads top and bottom, so copying it to marginBottom and then zeroing it keeps
	 * only the bottom padding. Package-private, so other inspectors in this package can call it.
	 */
	static Layout createLayoutWithoutTopMargin()
	{
		GridLayout layout = AbstractInspector.createDefaultLayout();
		layout.marginBottom = layout.marginHeight;
		layout.marginHeight = 0;
		return layout;
	}
}
