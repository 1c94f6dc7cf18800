/*
 * Modal dialog that sets the variant mask of every object in an inspector input. The lead object
 * fills the controls. A Default/Scenario radio pair appears only when multiple variants or default
 * objects are allowed, followed by a scrollable list with one button per variant: checkboxes when
 * several may be chosen, radio buttons otherwise. Selection listeners keep the variant buttons,
 * their enabled state and the OK button consistent. okPressed folds the choices into one long mask
 * and commits a SetVariant operation for each input object whose current mask differs.
 */
package com.talmetra.ceui.inspectors;

import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cemodel.ICEVariantObject;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.LayerOperations;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.inspectors.InspectorInput;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.DefaultSelectionListener;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class EditVariantDialog extends Dialog
{

	/**
	 * Supplies the lead object that seeds the controls and, in okPressed, all objects that receive
	 * the result.
	 */
	private InspectorInput<ICEVariantObject> input;

	/**
	 * Stays null when the layer-type group is not built, which makes isDefaultObject return false.
	 */
	private Button defaultObjectButton;
	private Button scenarioObjectButton;
	/**
	 * One button per variant of the lead object, in list order; each carries its CEVariant as
	 * widget data for okPressed.
	 */
	private List<Button> variantButtons = new ArrayList<Button>();

	private boolean multipleVariantsAllowed;
	private boolean defaultObjectsAllowed;

	protected EditVariantDialog(Shell parentShell, InspectorInput<ICEVariantObject> input, boolean multipleVariantsAllowed, boolean defaultObjectsAllowed)
	{
		super(parentShell);
		this.input = input;
		this.multipleVariantsAllowed = multipleVariantsAllowed;
		this.defaultObjectsAllowed = defaultObjectsAllowed;
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText(I18N.EDIT_SCENARIOS.value());
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);

		ICEVariantObject variantObject = input.getObject();

		if(multipleVariantsAllowed || defaultObjectsAllowed)
		{
			Group layerGroup = new Group(area, SWT.NONE);
			layerGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			layerGroup.setLayout(new RowLayout(SWT.VERTICAL));
			layerGroup.setText(I18N.LAYER_TYPE.value());

			defaultObjectButton = new Button(layerGroup, SWT.RADIO);
			defaultObjectButton.setText(I18N.DEFAULT_LAYER.value());
			defaultObjectButton.setSelection(CEVariants.DEFAULT_VARIANT.isVisible(variantObject));
			defaultObjectButton.addSelectionListener(new DefaultSelectionListener()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					setVariantButtonsSelection(true);
					updateOkEnabled();
					updateVariantButtonsEnabled();
				}
			});

			scenarioObjectButton = new Button(layerGroup, SWT.RADIO);
			scenarioObjectButton.setText(I18N.SCENARIO_LAYER.value());
			// Exactly one of the two radios starts selected.
			scenarioObjectButton.setSelection(!defaultObjectButton.getSelection());
			scenarioObjectButton.addSelectionListener(new DefaultSelectionListener()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// Switching to Scenario clears every variant and selects only the first, so
					// the OK button can stay enabled.
					setVariantButtonsSelection(false);
					if(variantButtons.size() > 0)
					{
						variantButtons.get(0).setSelection(true);
					}

					updateOkEnabled();
					updateVariantButtonsEnabled();
				}
			});
		}

		Group variantGroup = new Group(area, SWT.NONE);
		variantGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		variantGroup.setLayout(new FillLayout());
		variantGroup.setText(I18N.SCENARIOS.value());

		ScrolledComposite scrolledComposite = new ScrolledComposite(variantGroup, SWT.V_SCROLL);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);

		final Composite content = new Composite(scrolledComposite, SWT.NONE);
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.wrap = false;
		content.setLayout(rowLayout);
		scrolledComposite.setContent(content);

		for(CEVariant variant : variantObject.getVariants().getVariants())
		{
			// Sibling radio buttons in this composite form one SWT group, so without
			// multipleVariantsAllowed only one variant can be on.
			Button variantButton = new Button(content, multipleVariantsAllowed ? SWT.CHECK : SWT.RADIO);
			variantButton.setText(variant.getName());
			variantButton.setData(variant);
			variantButton.setSelection(variant.isVisible(variantObject));
			variantButtons.add(variantButton);
			variantButton.addSelectionListener(new DefaultSelectionListener()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					updateOkEnabled();
				}
			});
		}
		updateVariantButtonsEnabled();
		
		// Computed after all buttons exist, so the scroller shows a vertical bar once the list is
		// taller than the group.
		scrolledComposite.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));

		return area;
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	@Override
	protected void okPressed()
	{
		// final variant mask
		long visible = 0;
		boolean defaultObject = isDefaultObject();

		// Bit 1 marks a scenario object; a default object starts from 0.
		if(!defaultObject)
		{
			visible |= 1;
		}

		// set the variants only if its a scenario or multiple variants are allowed
		if(!defaultObject || multipleVariantsAllowed) {
			for(Button button : variantButtons)
			{
				// XOR picks checked buttons for a scenario and unchecked ones for a default
				// object. Example: with masks 2 and 4 and only the second checked, a scenario gets
				// 1|4 = 5, and a default object with multiple variants allowed gets 2.
				if(defaultObject ^ button.getSelection())
				{
					visible |= ((CEVariant) button.getData()).getMask();
				}
			}
		}

		for(ICEVariantObject variantObject : input.getObjects(null))
		{
			// Objects that already carry this mask get no operation, so an unchanged dialog
			// commits nothing.
			if(visible != variantObject.getVariant())
			{
				ICEModelProvider provider = (ICEModelProvider) variantObject;
				LayerOperations.setVariant(OperationManager.OP.COMMIT, provider.getModel(), new LayerOperations.SetVariantState(variantObject, visible));
			}
		}

		super.okPressed();
	}

	void setVariantButtonsSelection(boolean selected)
	{
		for(Button button : variantButtons)
		{
			button.setSelection(selected);
		}
	}

	void updateOkEnabled()
	{
		boolean enabled = false;

		boolean isDefaultObject = isDefaultObject();

		// A default object needs no variant; a scenario needs at least one selected button before
		// OK is enabled.
		if(isDefaultObject)
		{
			enabled = true;
		}
		else
		{
			for(Button button : variantButtons)
			{
				if(button.getSelection())
				{
					enabled = true;
					break;
				}
			}
		}
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);
	}

	void updateVariantButtonsEnabled() {
		// Only in single-variant mode with defaults allowed are the variant radios greyed out
		// while Default is selected.
		if(defaultObjectsAllowed && !multipleVariantsAllowed) {
			boolean enabled = !isDefaultObject();
			for(Button button : variantButtons)
			{
				button.setEnabled(enabled);
			}
		}
	}

	private boolean isDefaultObject() {
		if(
			defaultObjectButton != null && defaultObjectButton.getSelection() // The user wants a default object
		) {
			return true; // So he is going to get one
		} else {
			return false;
		}
	}

}
