// Stand-in for the host framework's preference pages, written from the plug-in's calls: the page whose
// "Restore Defaults" runs every contributed preference resetter.
package org.corebounce.ui.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ResetPreferencesPage extends PreferencePage implements IWorkbenchPreferencePage {
	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	protected Control createContents(Composite parent) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText("Restore Defaults resets the settings of all plug-ins, including the answers given to\n"
				+ "\"do not ask again\" questions.");
		return label;
	}

	@Override
	protected void performDefaults() {
		PreferencesUtilities.resetAllPreferences();
		super.performDefaults();
	}
}
