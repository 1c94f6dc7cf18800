/*
 * Lets the user choose which model variant the 3D view shows, through a toolbar dropdown of radio
 * entries, and keeps a VisibleVariantFilter on the view's render context in step with that choice.
 * With no explicit choice the filter follows the model's active variant; a chosen variant is
 * pinned and its index is saved in the context's preference store. setModel registers this updater
 * on three variant fields, whose change notices arrive in redraw; clear and dispose undo those
 * registrations. addActions and the list branch of redraw read the model, so setModel must run
 * before them.
 */
package com.talmetra.ceui.views;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;

import org.corebounce.adapters.BooleanAdapter;
import org.corebounce.adapters.IntegerAdapter;
import org.corebounce.adapters.ListAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.IUpdater;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.DropdownActionContributionItem;
import org.corebounce.ui.DropdownMenuAction;
import org.corebounce.ui.MenuCreator;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;

public class VisibleVariantSelector implements IUpdater {
	private CE3DView view;

	/**
	 * Installed on the render context in the constructor, so every change to it affects what the
	 * onscreen view draws.
	 */
	private final VisibleVariantFilter visibleVariantFilter = new VisibleVariantFilter();

	/**
	 * Variant the user picked explicitly; null means the view follows the model's active variant.
	 */
	private CEVariant selectedVariant;
	
	/**
	 * Menu entries come from addActions, so they reflect the variants and the current choice when
	 * the menu is filled.
	 */
	private MenuCreator menuCreator = new MenuCreator(true) {
		@Override
		protected void fillMenu(IMenuManager mgr) {
			addActions(mgr);
		}
	};

	public VisibleVariantSelector(CE3DView view) {
		this.view = view;
		view.getOnscreen().getC3DContext().setVisibilityFilter(visibleVariantFilter);
	}

	/**
	 * Pushes the current choice into the filter and notifies the view; object visibility is
	 * recomputed only by updateVisibility, which calls this first.
	 */
	public void initVisibleVariant() {
		if (selectedVariant == null) {
			visibleVariantFilter.resetVisibleVariantToActiveVariant();
		} else {
			visibleVariantFilter.setVisibleVariant(selectedVariant);
		}
		view.visibleVariantChanged();
	}
	
	private void updateVisibility() {
		// Without a model the filter has no variants to resolve, so nothing is updated.
		if (getModel()==null) return;
		initVisibleVariant();
		C3DContext c3d = view.getOnscreen().getC3DContext();
		visibleVariantFilter.updateVisibility(c3d);
	}

	private CEModel getModel() {
		return visibleVariantFilter.getModel();
	}

	public void dispose() {
		clear();
		menuCreator.dispose();
	}

	/**
	 * Expects a non-null model; clear runs first so this updater leaves the previous model's
	 * adapters and no stale choice carries over.
	 */
	public void setModel(CEModel model) {
		clear();
		visibleVariantFilter.setModel(model);
		CEVariants v = model.getVariants();
		((ListAdapter<?>) v.getFieldInfo("NAMES").getAdapter()).register(this);
		// The saved index is used only when in range: with two variants, a stored 3 or the default
		// -1 leaves selectedVariant null, so the view follows the active variant.
		int varIdx = PreferencesUtilities.getInt(getPrefs(), "visibleVariant", -1);

		if (varIdx >= 0 && varIdx < v.getVariants().size()) {
			selectedVariant = v.getVariants().get(varIdx);
		}
		
		v.getFieldInfo("ACTIVE_VARIANT_NAMES_INDEX").getAdapter().register(this);
		v.getFieldInfo("DEFAULT_OBJECTS_VISIBLE").getAdapter().register(this);
		initVisibleVariant();
	}
	
	public void clear() {
		if (getModel() != null) {
			CEVariants v = getModel().getVariants();
			((ListAdapter<?>) v.getFieldInfo("NAMES").getAdapter()).unregister(this);
			v.getFieldInfo("ACTIVE_VARIANT_NAMES_INDEX").getAdapter().unregister(this);
			v.getFieldInfo("DEFAULT_OBJECTS_VISIBLE").getAdapter().unregister(this);
		}
		selectedVariant = null;
		visibleVariantFilter.clear();
	}

	@Override
	public void redraw(AbstractAdapter<?> adapter) {
		if (adapter instanceof BooleanAdapter) {
			updateVisibility();
			
		} else if (adapter instanceof IntegerAdapter) {
			// A change of the active index matters only while no variant is pinned; a pinned
			// choice stays.
			if (selectedVariant == null) {
				updateVisibility();				
			} 
	
		} else if (adapter instanceof ListAdapter) {
			// If the shown variant is gone from the list, fall back to following the active
			// variant; otherwise the view is only notified.
			if (!getModel().getVariants().getVariants().contains(visibleVariantFilter.getVisibleVariant())) {
				setSelectedVariant(null);
			} else {
				view.visibleVariantChanged();
			}
		}
	}

	private IPreferenceStore getPrefs() {
		C3DContext context = view.getOnscreen().getC3DContext();
		return context.getPreferences().getStore(context);
	}

	public CEVariant getVisibleVariant() {
		return visibleVariantFilter.getVisibleVariant();
	}
	
	public void setSelectedVariant(CEVariant selectedVariant) {
		// The identity check skips saving and recomputing when the same entry is chosen again.
		if (selectedVariant == this.selectedVariant) return;
		this.selectedVariant = selectedVariant;
		// Without a model the choice is only kept in the field and no index is saved.
		if (getModel() == null) return;
		// Clearing to null usually saves the -1 that indexOf returns for an absent element, which
		// setModel later reads as following the active variant.
		int index = getModel().getVariants().getVariants().indexOf(this.selectedVariant);
		PreferencesUtilities.set(getPrefs(), "visibleVariant", index) ;
		updateVisibility();
	}
	
	void addActions(IMenuManager man) {
		
		// The null entry stands for following the active scenario and is listed first.
		man.add(createAction(null, I18N.ACTIVE_SCENARIO.value()));

		for (final CEVariant variant: getModel().getVariants().getVariants()) {
			man.add(createAction(variant, variant.getName() + " (" + variant.getId() + ')'));
		}
	}

	private Action createAction(final CEVariant variant, String text) {
		Action action = new Action(text) {
			@Override
			public void run() {
				// Only an entry that is checked acts; the model selection is cleared before the
				// variant switches.
				if (isChecked()) {
					getModel().getSelectionProvider().clearSelection();
					setSelectedVariant(variant);
				}
			}

			@Override
			public int getStyle() {
				return AS_RADIO_BUTTON;
			}
		};
		// The entry matching the current choice starts checked, so the active-scenario entry is
		// checked while selectedVariant is null.
		action.setChecked(variant == selectedVariant);
		return action;
	}

	public void fillToolbar(IToolBarManager tbManager) {
		DropdownMenuAction action = new DropdownMenuAction(I18N.SCENARIO.value(),
				ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/CE-viewport-scenarios.svg"));
		action.setMenuCreator(menuCreator);
		tbManager.add(new DropdownActionContributionItem(action));
	}

	public void initFilters() {
		visibleVariantFilter.initFilters();
	}
}
