/*
 * Shows an attributes object in an inspector, with preset buttons above it, as one wizard page.
 * The constructor gathers presets in a set order: the optional extra first, then each stored set
 * the current model has for the attributes' class, then any added presets. It also notes the index
 * of the stored set whose key matches this page's previous-settings key. createControl selects and
 * applies that preset before binding the attributes to the inspector. performFinish asks the
 * presets to store a named preset under the same key, so a later page with the same name and
 * postfix can find it again.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEAlgoAttributes;
import com.talmetra.ceui.I18N;

import java.util.List;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.FieldInfo;
import org.corebounce.inspectors.Inspector;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WizardUtilities;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class CEAlgoWizardPage<AT extends ICEAlgoAttributes> extends WizardPage {
	protected final Managed<Inspector> inspectorUI = new Managed<Inspector>();

	AT attributes;
	CEPresetButtons<ICEAlgoAttributes> presets;

	/**
	 * -1 means no stored set matched the key, and createControl only selects a preset when this is
	 * 0 or more.
	 */
	private int previousSettings = -1;
	private String previousSettingsKey;

	protected CEAlgoWizardPage(final AT attributes, String pageName) {
		this(attributes, null, pageName);
	}

	public CEAlgoWizardPage(final AT attributes, final AT extra, String pageName) {
		this(attributes, extra, null, pageName, null, null);
	}

	public CEAlgoWizardPage(final AT attributes, final AT extra, String pageName, String title) {
		this(attributes, extra, null, pageName, title, null);
	}

	public CEAlgoWizardPage(final AT attributes, final AT extra, final List<AT> addedPreset, String pageName,
			String title) {
		this(attributes, extra, addedPreset, pageName, title, null);
	}

	public CEAlgoWizardPage(final AT attributes, final AT extra, final List<AT> addedPreset, String pageName,
			String title, final String previousSettingsKeyPostfix) {
		super(pageName);
		this.previousSettingsKey = getPreviosSettingsKey(pageName, previousSettingsKeyPostfix);

		// The model may be null; then only the extra and the added presets are offered, and no
		// previous settings can be found.
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		this.presets = new CEPresetButtons<ICEAlgoAttributes>(
				model,
				attributes, extra);

		this.attributes = attributes;
		if (extra != null) {
			presets.add(extra, false);
		}

		if (model != null) {
			for (final String key : model.getAOSKeys(attributes.getClass())) {
				ICEAlgoAttributes atts = (ICEAlgoAttributes) AdaptableHelper.load(
						model,
						attributes.getClass(),
						key);
				if (atts != null) {
					atts.setKey(key);
					presets.add(atts, true);

					if (key.equals(getPreviousSettingsKey())) {
						// Size minus one is read right after the add; the extra, when given, was
						// added before the stored sets, so it counts toward this index.
						this.previousSettings = presets.presets.size() - 1;
					}
				}
			}
		}

		if (addedPreset != null) {
			for (final ICEAlgoAttributes att : addedPreset) {
				presets.add(att, false);
			}
		}

		setTitle(pageName);
		if (title != null)
			setDescription(title);
	}

	public CEPresetButtons<ICEAlgoAttributes> getPresets() {
		return presets;
	}

	private String getPreviousSettingsKey() {
		return previousSettingsKey;
	}

	@Override
	public void createControl(final Composite parent) {
		ScrolledComposite ui = new ScrolledComposite(parent,
				SWT.V_SCROLL);

		GridLayout grid = new GridLayout();
		grid.numColumns = 3;
		grid.verticalSpacing = 9;
		ui.setLayout(grid);

		this.inspectorUI.set(new Inspector(ui, SWT.NONE));
		this.inspectorUI.get().setLayoutData(WizardUtilities.rowLayoutData());

		presets.createControl(this.inspectorUI.get());
		// Selecting and applying come before setInput, so the inspector's input is the attributes
		// as they stand after the restored preset.
		if (previousSettings >= 0) {
			presets.setSelection(previousSettings);
			presets.applyPreset();
		}

		this.inspectorUI.get().setInput(this.attributes);

		// Passes each field's current value back through trySet once, after the inspector is
		// bound.
		for (FieldInfo infos : attributes.getFieldInfos()) {
			infos.trySet(infos.get());
		}

		// The ScrolledComposite shows and scrolls only the control set as its content, here the
		// inspector.
		ui.setContent(this.inspectorUI.get());

		this.inspectorUI.get().updateSize(false);

		setControl(ui);
	}

	@Override
	public boolean isCurrentPage() {
		return super.isCurrentPage();
	}

	/**
	 * WizardPage has no performFinish, so this runs only when other code calls it directly.
	 */
	public void performFinish() {
		// remember the last settings
		presets.storeNamedPreset(getPreviousSettingsKey());
	}

	/**
	 * Trims and then strips every trailing dot, so "Settings..." and "Settings" give the same key;
	 * a name made only of dots becomes empty. pageName must not be null.
	 */
	private static String cleanupTitle(String pageName) {
		String cleanupTitle = pageName.trim();
		while(cleanupTitle.endsWith("."))
			cleanupTitle = cleanupTitle.substring(0, cleanupTitle.length() - 1);

		return cleanupTitle;
	}

	/**
	 * The message gets the cleaned page name and either " (postfix)" or an empty string; for page
	 * "Grid." with postfix "2" it receives "Grid" and " (2)".
	 */
	public static String getPreviosSettingsKey (final String pageName, String previousSettingsKeyPostfix) {
		String previousSettingsKey = I18N.PREVIOUS_cleanupTitle_title_SETTINGS_previousSettingsKeyPostfix_null_previousSettingsKeyPostfix_ClassUtilities_EMPTY_String.value(
				cleanupTitle(pageName),
				previousSettingsKeyPostfix != null ?
				" (" + previousSettingsKeyPostfix + ")" :
				"");
		return previousSettingsKey;
	}

}
