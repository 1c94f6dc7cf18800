/*
 * Builds input fields only for the fields flagged VISIBLE_OPTION. LayerColor gets a custom color
 * combo tied to the boolean Colored field: picking the added None entry sets Colored to false. Two
 * registered updaters show None again whenever Colored is false or the color changes.
 * disposeInspectorAdapter unregisters both updaters.
 */
package com.talmetra.ceui.inspectors;

import java.util.Collections;

import org.corebounce.adapters.BooleanAdapter;
import org.corebounce.adapters.IControlCallback;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.adapters.RGBAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.IUpdater;
import org.corebounce.inspectors.AbstractInspector;
import org.corebounce.inspectors.AdaptableInspector;
import org.corebounce.ui.CBCombo;
import org.corebounce.ui.ColorCombo;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.util.Version;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class LayerOptionsInspector extends AdaptableInspector
{
	private IUpdater updater;

	private BooleanAdapter coloredAdapter;
	private RGBAdapter colorAdapter;
	private IUpdater colorUpdater;

	@Override
	protected void createInputFields(Composite composite, IAdaptableObject object, IControlCallback callback)
	{
		for(FieldInfo fieldInfo : object.getFieldInfos())
		{
			// Fields without VISIBLE_OPTION get no control.
			if(fieldInfo.contains(Flags.Flag.VISIBLE_OPTION))
			{
				String field = fieldInfo.getField();
				if("LayerColor".equals(field))
				{
					// create custom
					createColorField(composite, object);
				}
				else
				{
					ObjectAdapterFactory.createInputFieldsGreyText(composite, object, callback, Collections.singleton(field));
				}
			}
		}
	}

	private void createColorField(Composite composite, IAdaptableObject object)
	{
		ColorCombo combo = ObjectAdapterFactory.createRGB(composite, "LayerColor", object, 3, -1);
		coloredAdapter = (BooleanAdapter) object.getFieldInfo("Colored").getAdapter();
		colorAdapter = (RGBAdapter) object.getFieldInfo("LayerColor").getAdapter();

		CBCombo cbCombo = combo.getCombo();
		// Index of the last item. After the swap below it points at None.
		final int index = cbCombo.getItemCount() - 1;

		// replace the last item with "None" and append the last item again
		final String item = cbCombo.getItem(index);
		// Example: items A, B, C become A, B, None, C, and index 2 now holds None.
		cbCombo.setItem(index, ColorCombo.NONE);
		cbCombo.add(item);

		cbCombo.addSelectionListener(new DefaultSelectionListener()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				CBCombo cbCombo = (CBCombo) e.widget;
				if(ColorCombo.NONE.equals(cbCombo.getText()))
				{
					// Choosing a real color does not set Colored back to true here.
					coloredAdapter.set(false);
				}
			}
		});

		updater = new IUpdater()
		{
			@Override
			public void redraw(AbstractAdapter<?> updated)
			{
				// A null or true value leaves the combo alone; false shows None, by text on macOS
				// and by index elsewhere.
				Boolean value = (Boolean) updated.get();
				if(value != null && !value)
				{
					if(Version.getOS() == Version.OS.MACOSX)
					{
						cbCombo.setText(ColorCombo.NONE);
					}
					else
					{
						cbCombo.select(index);
					}
				}
			}
		};
		coloredAdapter.register(updater);
		// Runs once at once so the combo matches the current Colored value.
		updater.redraw(coloredAdapter);

		colorUpdater = new IUpdater()
		{
			@Override
			public void redraw(AbstractAdapter<?> updated)
			{
				// Any LayerColor change re-runs the Colored check, so the combo returns to None
				// while Colored is false.
				updater.redraw(coloredAdapter);
			}
		};
		colorAdapter.register(colorUpdater);
	}

	@Override
	public void disposeInspectorAdapter()
	{
		// clean up adapters
		if(coloredAdapter != null)
		{
			// The null checks cover inspectors where no LayerColor field was built.
			coloredAdapter.unregister(updater);
		}

		if(colorAdapter != null)
		{
			colorAdapter.unregister(colorUpdater);
		}

		super.disposeInspectorAdapter();
	}

	@Override
	protected Layout createLayout()
	{
		return AbstractInspector.createDefaultLayout();
	}

}
