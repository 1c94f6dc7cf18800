// Stand-in for the host's export framework, written from the plug-in's calls.
package com.talmetra.ceexport;

import org.eclipse.jface.wizard.IWizardPage;

/** The settings page of an export format; it may have a second page of per-layer settings. */
public interface IExportSettingsPage {
	/** The per-layer settings page, null when the format has none. */
	IWizardPage getLayerSettingsPage();

	IWizardPage createLayerSettingsPage();

	/** Hands the pages' last values to the export. */
	void finish();
}
