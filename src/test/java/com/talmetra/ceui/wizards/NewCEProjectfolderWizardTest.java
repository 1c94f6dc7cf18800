/*
 * Tests run NewCEProjectfolderWizard against a real Eclipse workspace. TestWorkspace.get() starts
 * it once and must be called before performFinish. The wizard helper swaps in a name page that
 * reports a fixed name and the workspace root as location. It also sets a container whose run
 * executes the creation at once on the calling thread, so the project exists as soon as
 * performFinish returns.
 */
package com.talmetra.ceui.wizards;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cityengine.version.CEFolder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The new project wizard on a real workspace; the name page stands for what a user typed into it. */
class NewCEProjectfolderWizardTest {

	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void tearDown() {
		shell.dispose();
	}

	/** The wizard with the name typed in, in a container that runs the creation at once. */
	private NewCEProjectfolderWizard wizard(String name) {
		NewCEProjectfolderWizard wizard = new NewCEProjectfolderWizard();
		wizard.init(null, StructuredSelection.EMPTY);
		// addPages sets namePage, as the proposed-name test shows, so it must run before the
		// replacement below or it would overwrite it.
		wizard.addPages();
		wizard.namePage = new WizardNewProjectCreationPage("NewProjectWizard") {
			@Override
			public String getProjectName() {
				return name;
			}

			@Override
			public IPath getLocationPath() {
				return org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getLocation();
			}
		};
		wizard.setContainer(new WizardDialog(shell, wizard) {
			@Override
			public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
				// Fork and cancel flags are ignored, and the progress goes nowhere.
				runnable.run(new NullProgressMonitor());
			}
		});
		return wizard;
	}

	@Test
	void finishCreatesTheProjectWithItsFolders() throws Exception {
		IWorkspace workspace = TestWorkspace.get();
		assertTrue(wizard("harbour").performFinish());
		IProject project = workspace.getRoot().getProject("harbour");
		assertTrue(project.isOpen());
		// Each of the six standard folders must exist after finish.
		for (CEFolder folder : new CEFolder[] { CEFolder.ASSETS, CEFolder.DATA, CEFolder.MAPS, CEFolder.MODELS, CEFolder.RULES, CEFolder.SCENES }) {
			assertTrue(project.getFolder(folder.toString()).exists(), folder.toString());
		}
	}

	@Test
	void theProposedNameIsNotTakenYet() throws Exception {
		IWorkspace workspace = TestWorkspace.get();
		// Only a folder on disk exists, with no workspace project, yet the proposal still skips
		// the name and adds 1.
		new File(workspace.getRoot().getLocation().toFile(), "new_project").mkdirs();
		NewCEProjectfolderWizard wizard = new NewCEProjectfolderWizard();
		wizard.addPages();
		assertEquals("new_project1", wizard.namePage.getProjectName());
	}

	@Test
	void anInvalidNameKeepsTheWizardOpen() throws Exception {
		TestWorkspace.get();
		// The slash makes the name invalid, so finish reports false.
		assertFalse(wizard("a/b").performFinish());
	}

	@Test
	void aScriptRefreshesAFolderMadeOnDiskInTheProject() throws Exception {
		IProject project = TestWorkspace.get().getRoot().getProject("quay");
		assertTrue(wizard("quay").performFinish());
		// The folder is made on disk behind the workspace's back, so it is unknown until
		// refreshed.
		new File(project.getLocation().toFile(), "data/survey").mkdirs();
		org.corebounce.script.ScriptTypesRegistry.setCurrentProject(project);
		try {
			com.talmetra.ceui.ScriptInterface.refreshFolder("data/survey"); // threw: Invalid workspace path
		} finally {
			// Resets the script's current project so later tests don't run against this one.
			org.corebounce.script.ScriptTypesRegistry.setCurrentProject(null);
		}
		assertTrue(project.getFolder("data/survey").exists());
	}
}
