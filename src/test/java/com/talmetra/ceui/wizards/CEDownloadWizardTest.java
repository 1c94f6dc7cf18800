/*
 * Runs the download wizard against a catalogue properties file and zip archives written to a
 * temporary folder, with the downloadLocation property pointing at the catalogue. readCatalogue
 * gives the wizard a dialog whose run calls the runnable directly on the calling thread, so the
 * catalogue has been read when page.run returns. The queued display events are then pumped so the
 * page shows its messages. Each test checks the listed example nodes, the project that
 * CEDownloadWizard.download creates or leaves out, the status it returns, or the page's error
 * state.
 */
package com.talmetra.ceui.wizards;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The download wizard on a local catalogue (system property downloadLocation) and a local sample archive. */
class CEDownloadWizardTest {

	@TempDir
	Path folder;
	/**
	 * A new shell is created for each test instance and disposed after each test.
	 */
	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void tearDown() {
		// Removes the catalogue location so no other test reads this temporary file.
		System.clearProperty("downloadLocation");
		shell.dispose();
	}

	/** The page once it has read the catalogue (or failed to), in a container that runs the reading at once. */
	private CEDownloadWizardPage readCatalogue(String catalogue) {
		System.setProperty("downloadLocation", catalogue);
		CEDownloadWizard wizard = new CEDownloadWizard();
		// addPages must run before getPages, which supplies the page used below.
		wizard.addPages();
		// Overriding run without fork or a progress dialog makes the reading finish synchronously
		// inside page.run.
		wizard.setContainer(new WizardDialog(shell, wizard) {
			@Override
			public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
				runnable.run(new NullProgressMonitor());
			}
		});
		CEDownloadWizardPage page = (CEDownloadWizardPage) wizard.getPages()[0];
		page.run();
		while (Display.getDefault().readAndDispatch()) {
			// shows the messages the reading posted
		}
		return page;
	}

	@Test
	void downloadUnpacksTheChosenExampleIntoAProject() throws Exception {
		Path zip = folder.resolve("harbour.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			// The archive has one top folder, and the project name comes from the name in .project
			// ("harbour_example"), not from the folder "harbour".
			out.putNextEntry(new ZipEntry("harbour/.project"));
			out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><projectDescription><name>harbour_example</name>"
					+ "<comment></comment><projects></projects><buildSpec></buildSpec><natures></natures></projectDescription>").getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("harbour/scenes/harbour.cej"));
			out.write("scene".getBytes(StandardCharsets.UTF_8));
		}
		Path catalogue = folder.resolve("download.properties");
		// The catalogue has a title line, a harbour entry with path, info and zip, and a notes
		// entry without a zip. Only harbour is expected among the examples, labelled with the last
		// segment of its path.
		Files.writeString(catalogue, "title=Examples\nharbour.path=Examples/Harbour Example\nharbour.info=" + folder.toUri() + "info.html\n"
				+ "harbour.zip=" + zip.toUri() + "\nnotes.path=Tutorials/Notes\nnotes.info=" + folder.toUri() + "notes.html\n");
		IWorkspace workspace = TestWorkspace.get();

		CEDownloadWizardPage page = readCatalogue(catalogue.toUri().toString());
		List<CEDownloadWizardPage.ProjectDownloadNode> examples = page.getExampleNodes();
		assertEquals(1, examples.size());
		assertEquals("Harbour Example", examples.get(0).getLabel());
		assertNull(page.getErrorMessage());

		// download runs with the listed nodes and its own monitor, with no wizard or dialog
		// involved.
		IStatus status = CEDownloadWizard.download(new NullProgressMonitor(), examples);
		assertTrue(status.isOK(), status.toString());
		IProject project = workspace.getRoot().getProject("harbour_example");
		assertTrue(project.isOpen());
		// The archive's top folder is dropped: "harbour/scenes/harbour.cej" ends up as
		// "scenes/harbour.cej" in the project.
		assertTrue(project.getFile("scenes/harbour.cej").exists());
	}

	@Test
	void cancellingWhileTheArchiveIsScannedEndsWithCancel() throws Exception {
		Path zip = folder.resolve("quay.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			out.putNextEntry(new ZipEntry("quay/.project"));
			// A .project that holds only the project name.
			out.write("<projectDescription><name>quay_example</name></projectDescription>".getBytes(StandardCharsets.UTF_8));
		}
		Path catalogue = folder.resolve("download.properties");
		Files.writeString(catalogue, "quay.path=Examples/Quay Example\nquay.info=" + folder.toUri() + "info.html\nquay.zip=" + zip.toUri() + "\n");
		IWorkspace workspace = TestWorkspace.get();
		List<CEDownloadWizardPage.ProjectDownloadNode> examples = readCatalogue(catalogue.toUri().toString()).getExampleNodes();

		// the user cancels the job once the download is done and the archive is being looked through
		NullProgressMonitor monitor = new NullProgressMonitor() {
			@Override
			public void subTask(String name) {
				// Sets the cancel flag as soon as download reports the localized installing
				// sub-task for this example's label.
				if (name.equals(com.talmetra.ceui.I18N.INSTALLING_n_getLabel_.value("Quay Example")))
					setCanceled(true);
			}
		};
		// Cancelling gives CANCEL severity and leaves no project behind.
		assertEquals(IStatus.CANCEL, CEDownloadWizard.download(monitor, examples).getSeverity());
		assertFalse(workspace.getRoot().getProject("quay_example").exists());
	}

	@Test
	void anEntryWithoutPathOrInfoLeavesTheOtherExamplesListed() throws Exception {
		Path catalogue = folder.resolve("download.properties");
		// beta has a path but no info or zip, and the title and updated lines are not entries. The
		// harbour zip is never written, so listing an entry does not read its archive.
		Files.writeString(catalogue, "title=Examples\nupdated=2024\nbeta.path=Examples/Beta Example\n"
				+ "harbour.path=Examples/Harbour Example\nharbour.info=" + folder.toUri() + "info.html\nharbour.zip=" + folder.toUri() + "harbour.zip\n");

		List<CEDownloadWizardPage.ProjectDownloadNode> examples = readCatalogue(catalogue.toUri().toString()).getExampleNodes();
		assertEquals(1, examples.size());
		assertEquals("Harbour Example", examples.get(0).getLabel());
	}

	@Test
	void aMissingCatalogueIsReported() {
		// The catalogue file does not exist, so reading it fails and the page reports an error and
		// stays incomplete.
		CEDownloadWizardPage page = readCatalogue(folder.resolve("none.properties").toUri().toString());
		assertEquals(IMessageProvider.ERROR, page.getMessageType());
		assertFalse(page.isPageComplete());
	}
}
