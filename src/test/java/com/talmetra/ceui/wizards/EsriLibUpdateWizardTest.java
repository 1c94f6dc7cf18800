/*
 * Points the library update location at a temporary folder, opens the wizard in its dialog and
 * checks which packages the page offers. A zip in the folder is offered and checked, and finishing
 * installs its entries into the library project, which is read-only afterwards and reports the
 * version written in the package. An empty folder leaves nothing to finish and gives the page an
 * error message.
 */
package com.talmetra.ceui.wizards;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.rulelib.InstallCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The library update wizard on a local package folder (system property libUpdateLocation). */
class EsriLibUpdateWizardTest {

	@TempDir
	Path folder;
	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void tearDown() {
		// Removes the location so later tests do not read this temporary folder.
		System.clearProperty(InstallCheck.LOCATION_PROPERTY);
		shell.dispose();
	}

	private EsriLibUpdateWizard open() {
		System.setProperty(InstallCheck.LOCATION_PROPERTY, folder.toString());
		EsriLibUpdateWizard wizard = new EsriLibUpdateWizard();
		// create builds the dialog's controls, which fills the page from the package folder, so
		// the wizard can be queried right away.
		new EsriLibUpdateWizardDialog(shell, wizard).create();
		return wizard;
	}

	@Test
	void updateInstallsTheCheckedPackageIntoTheLibrary() throws Exception {
		// The file name carries the package name and a version suffix, and the page lists the
		// package as "webstyle-trees". The entry's text holds the version that getInstalledVersion
		// reads back.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(folder.resolve("webstyle-trees-2024.1.zip").toFile()))) {
			out.putNextEntry(new ZipEntry("trees/oak.cga"));
			out.write("version \"2024.1\"".getBytes());
		}
		// Prepares the workspace, where the library project is looked up after finishing.
		TestWorkspace.get();
		EsriLibUpdateWizard wizard = open();
		EsriLibUpdateWizardPage page = (EsriLibUpdateWizardPage) wizard.getPages()[0];
		assertEquals(1, page.getSelectedPackages().size());
		assertEquals("webstyle-trees", page.getSelectedPackages().get(0).getName());
		assertTrue(wizard.canFinish());

		assertTrue(wizard.performFinish());
		IProject library = TestWorkspace.get().getRoot().getProject("ESRI.lib");
		File installed = new File(library.getLocation().toFile(), "trees/oak.cga");
		assertTrue(installed.isFile());
		// The root user can write to read-only files, so the read-only check is skipped for root.
		assertFalse(installed.canWrite() && !"root".equals(System.getProperty("user.name")), "the library is read-only again");
		assertEquals("2024.1", InstallCheck.getInstalledVersion(library.getLocation().toFile(), "webstyle-trees"));
		// Makes the library writable again so later installs and clean-up can change it.
		InstallCheck.changeAccess(library.getLocation().toFile(), true);
	}

	@Test
	void anEmptyPackageFolderOffersNothingToUpdate() {
		// No zip is in the folder, so the page has nothing to offer.
		EsriLibUpdateWizard wizard = open();
		assertFalse(wizard.canFinish());
		assertNotNull(wizard.getPages()[0].getErrorMessage());
	}
}
