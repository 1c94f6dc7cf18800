/*
 * Shows the export context's settings in an inspector with preset buttons, restores the last-used
 * settings and, when the context has per-layer settings, chains a layer settings page after
 * itself. `init` must run before `createControl`, because it builds the preset buttons that
 * `createControl` places into the inspector. `init` loads stored presets from the model, appends
 * the context's default presets and records which preset holds the previous settings.
 * `createControl` then selects that preset and shows the context. While the inspector lives, the
 * inner `SetCallback` is registered globally: each value set refreshes the wizard buttons and is
 * forwarded to the context.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.ceexport.AbstractExportContext;
import com.talmetra.ceexport.IExportSettingsPage;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.ISetCallback;
import org.corebounce.inspectors.Inspector;
import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.EXE;
import org.corebounce.ui.Managed;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ExportSettingsPage extends WizardPage implements IExportSettingsPage {
	
	private static final Log log = Activator.getDefault().log;
	
	/**
	 * Localized label that marks the last-used settings; `storeLastSettings` writes it as a key
	 * suffix and `init` recognizes stored keys by that suffix.
	 */
	public static final String LAST_SETTING = I18N.PREVIOUS_EXPORT_SETTINGS.value();
	protected final Managed<Inspector> inspectorUI = new Managed<>();
	protected CEPresetButtons<AbstractExportContext> presets;
	/**
	 * Index into the preset list of the last-used settings, or -1 when none was loaded;
	 * `createControl` selects and applies it.
	 */
	protected int previousSettings = -1;
	/**
	 * Stays null unless the context has per-layer settings, and `getNextPage` returns it, so null
	 * means this page has no next page.
	 */
	protected ExportLayerSettingsPage layerSettingsPage;
	/**
	 * One instance per page, so the same object that is added in `createControl` can later be
	 * removed by the dispose listener and by the wizard.
	 */
	protected SetCallback setCallback = new SetCallback();
	
	public SetCallback getSetCallback() {
		return setCallback;
	}

	public class SetCallback implements ISetCallback {
		@Override
		public void set(AbstractAdapter<?> adapter, Object singletonContext, Object value) {
			// Calls from other threads are dropped entirely, so in that case the context is not
			// notified either; updating buttons touches widgets and needs the SWT thread.
			if (!EXE.isSWTThread()) {
				return;
			}
			// The container is null until the page is placed in a dialog, and the cast assumes a
			// `WizardDialog`.
			WizardDialog d = (WizardDialog) getContainer();
			if (d == null) {
				return;
			}
			// Buttons are refreshed only while this page is showing, because the dialog asks the
			// current page whether Next and Finish are enabled.
			if (d.getCurrentPage() == ExportSettingsPage.this) {
				d.updateButtons();
			}
			getWizard().getContext().processSetCallback(adapter, singletonContext, value);
		}
	}

	public ExportSettingsPage() {
		super(I18N.EXPORT.value());
	}
	
	public void init(CEModel model) {
		AbstractExportContext ctx = getWizard().getContext();
		presets = newPresetButtons(model, ctx);
		// Each stored key for the context class that starts with this export ID is loaded into its
		// own clone of the context; keys that fail to load are skipped.
		for (String key : model.getAOSKeys(ctx.getClass())) {
			if (key.startsWith(ctx.getExportID())) {
				AbstractExportContext preset = ctx.clone();
				if (AdaptableHelper.load(model, ctx.getClass(), key, preset, preset.getUserData())) {
					// keys stored under the untranslated name get the localized one
					if (key.endsWith("<Previous Export Settings>")) {
						// The whole key is replaced, not just its suffix, so a legacy key such as
						// "ID;<Previous Export Settings>" becomes the bare localized label and
						// still passes the suffix check below.
						key = LAST_SETTING;
					}
					preset.setKey(key);
					// In scripting mode the last settings are still added as a preset but are not
					// remembered for automatic selection.
					boolean isLast = key.endsWith(LAST_SETTING) && !ctx.isScripting();
					presets.add(preset, !isLast);
					if (isLast) {
						// If several stored keys end with the label, the last one found wins; the
						// index is taken right after adding, so it points at this preset.
						previousSettings = presets.presets.size() - 1;
					}
				}
			}
		}
		// This local array hides the field, so `this.presets` below is needed to reach the
		// buttons; default presets go after the stored ones, which keeps `previousSettings` valid.
		AbstractExportContext[] presets = ctx.getDefaultPresets();
		if (presets != null) {
			for (AbstractExportContext preset : presets) {
				this.presets.add(preset, false);
			}
		}
		if (ctx.hasPerLayerSettings()) {
			// The layer page is created and added to the wizard here, before any controls exist.
			layerSettingsPage = createLayerSettingsPage();
			getWizard().addPage(layerSettingsPage);
		}
	}

	protected CEPresetButtons<AbstractExportContext> newPresetButtons(CEModel model, AbstractExportContext ctx) {
		return new CEPresetButtons<>(model, ctx, ctx.getUserData(), null, null);
	}

	protected CEPresetButtons<AbstractExportContext> newPresetButtonsInstance() {
		return new CEPresetButtons<>(presets);
	}

	@Override
	public void createControl(Composite parent) {
		// The inspector becomes the page's control, and the preset buttons are built inside it.
		inspectorUI.set(new Inspector(parent, SWT.NONE));
		presets.createControl(inspectorUI.get());
		// The current context values are recorded first; applying the remembered preset afterwards
		// overrides them.
		presets.setCurrentAttributes(getWizard().getContext());
		if (previousSettings >= 0) {
			presets.setSelection(previousSettings);
		    presets.applyPreset();
		}
		// The input is set after the preset is applied, so the inspector shows the applied values.
		inspectorUI.get().setInput(getWizard().getContext());
		getWizard().getContext().applyOptionStates();
		setControl(inspectorUI.get());
		// Registration is paired with the dispose listener below, so a disposed page no longer
		// receives set callbacks.
		AbstractAdapter.addSetCallback(setCallback, false);
		inspectorUI.get().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				AbstractAdapter.removeSetCallback(setCallback);
			}
		});
		setMessage(I18N.CURRENT_SELECTION_getWizard_getSelection_getDescription.value(getWizard().getSelection().getDescription()));
	}

	public final boolean validate() throws ExecutionException {
		return getWizard().getContext().validate(this);
	}

	@Override
	public ExportLayerSettingsPage getLayerSettingsPage() {
		return layerSettingsPage;
	}

	@Override
	public IWizardPage getNextPage() {
		if (layerSettingsPage != null) {
			// The layer page is refreshed before it is shown, so it reflects the settings chosen
			// on this page.
			layerSettingsPage.update();
		}
		return layerSettingsPage;
	}

	@Override
	public IWizardPage getPreviousPage() {
		return getWizard().getFormatPage();
	}

	@Override
	public AbstractExportWizard getWizard() {
		return (AbstractExportWizard) super.getWizard();
	}

	public void storeLastSettings() {
		// Key format is the context ID, a semicolon, then the localized label; `init` relies on
		// the ID prefix and the label suffix to find it again.
		presets.storeNamedPreset(String.valueOf(getWizard().getContext().ID) + ';' + LAST_SETTING);
	}

	@Override
	public void finish() {
		if (layerSettingsPage != null) {
			layerSettingsPage.finish();
		}
	}

	@Override
	public boolean canFlipToNextPage() {
		// Any validation error from the context is logged and disables Next instead of
		// propagating.
		try {
			return getWizard().getContext().canFlipToNextPage(this);
		} catch (ExecutionException e) {
			log.severe("validation error", e);
			return false;
		}
	}

	@Override
	public ExportLayerSettingsPage createLayerSettingsPage() {
		return setupLayerSettingsPage(new ExportLayerSettingsPage(this));
	}

	protected static ExportLayerSettingsPage setupLayerSettingsPage(ExportLayerSettingsPage page) {
		// This assumes the layer page reports the `ExportSettingsPage` it was built with as its
		// previous page; otherwise the cast fails.
		ExportSettingsPage p = (ExportSettingsPage) page.getPreviousPage();
		AbstractExportWizard ctx = p.getWizard();
		page.setWizard(ctx);
		page.setTitle(I18N.curPage_getTitle_PER_LAYER_OPTIONS.value(p.getTitle()));
		page.setImageDescriptor(ImageRegistry.getImageSetImageDescriptor(ctx.getFormatConfiguration().getIconSet(), 64));
		page.init();
		return page;
	}
}
