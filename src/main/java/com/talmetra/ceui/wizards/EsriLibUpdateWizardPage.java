/*
 * Shows a check table of the content packages that InstallCheck offers. Each row has the package's
 * offered version and the version installed in the library folder. A row is pre-checked when those
 * two versions differ. Every check toggle recomputes page completion from getSelectedPackages,
 * which reads each checked row's package back from its item data.
 */
package com.talmetra.ceui.wizards;

import com.esri.rulelib.EsriLibUpdatePackage;
import com.esri.rulelib.InstallCheck;
import com.esri.rulelib.InstallCheck.ContentPackage;
import com.talmetra.ceui.I18N;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the library content packages on offer with the version installed in the library project, checks the ones
 * not installed in that version, and lets the user choose which to update. The page is complete while one is checked.
 */
final class EsriLibUpdateWizardPage extends WizardPage {

	private final List<ContentPackage> packages;
	private Table table;

	EsriLibUpdateWizardPage() {
		super("libUpdate");
		setTitle(I18N.UPDATE.value());
		// The packages are fetched once, when the page is built, and the table lists them in this
		// order.
		packages = InstallCheck.getAvailablePackages();
		// The page stays incomplete until createControl's updateStatus has checked rows to look
		// at.
		setPageComplete(false);
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		table = new Table(composite, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String title : new String[] { "Package", "Available", "Installed" }) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(title);
			column.setWidth(title.equals("Package") ? 380 : 150);
		}
		File library = libraryFolder();
		for (ContentPackage cp : packages) {
			// With no library folder, installed is null and the row shows "-". The offered version
			// never equals null, so such a row is always checked.
			String installed = library == null ? null : InstallCheck.getInstalledVersion(library, cp.getName());
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { cp.getName(), cp.getVersion(), installed == null ? "-" : installed });
			// The package is stored on the item so that getSelectedPackages can recover it.
			item.setData(cp);
			item.setChecked(!cp.getVersion().equals(installed));
		}
		table.addListener(SWT.Selection, e -> {
			// Selection also fires when a row is only highlighted. A detail of SWT.CHECK marks an
			// actual check toggle.
			if (e.detail == SWT.CHECK) {
				updateStatus();
			}
		});
		if (packages.isEmpty()) {
			setErrorMessage("No content packages found in " + InstallCheck.getSourceFolder());
		}
		updateStatus();
		setControl(composite);
	}

	private static File libraryFolder() {
		try {
			return EsriLibUpdatePackage.getLibraryFolder();
		} catch (RuntimeException e) {
			// no library project yet: nothing is installed
			return null;
		}
	}

	private void updateStatus() {
		setPageComplete(!getSelectedPackages().isEmpty());
	}

	/** The checked packages, in the order listed. */
	List<ContentPackage> getSelectedPackages() {
		List<ContentPackage> result = new ArrayList<>();
		// Before createControl, or after the table is disposed, the result is empty, so the page
		// counts as incomplete.
		if (table != null && !table.isDisposed()) {
			for (TableItem item : table.getItems()) {
				if (item.getChecked()) {
					result.add((ContentPackage) item.getData());
				}
			}
		}
		return result;
	}
}
