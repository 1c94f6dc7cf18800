/*
 * A one-page wizard that asks for a project name and location, then creates the project. The
 * project is created inside a workspace-modify operation that the wizard container runs.
 * `addPages` creates the name page, and `performFinish` reads it, so pages must exist before
 * finishing.
 */
package com.talmetra.ceui.wizards;

import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.utils.NewFileUtils;
import com.talmetra.lang.cga.CEProjectNature;

import org.corebounce.rcp.Log;
import org.corebounce.swt.ImageRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class NewCEProjectfolderWizard extends Wizard implements INewWizard {
	
	private static final Log log = Activator.getDefault().log;

	/**
	 * Created in `addPages`; `performFinish` reads the location and name from it.
	 */
	WizardNewProjectCreationPage namePage;

	public boolean performFinish() {
		try {
			WorkspaceModifyOperation wmo = new WorkspaceModifyOperation() {
				protected void execute(IProgressMonitor monitor) {
					// A null monitor is replaced with a no-op monitor, so project creation always
					// receives one.
					CEProjectNature.createProject(monitor != null ? monitor : new NullProgressMonitor(),
							namePage.getLocationPath(), namePage.getProjectName());
				}
			};
			// The operation runs on the UI thread without forking and can be cancelled.
			getContainer().run(false, true, wmo);
			return true;
		} catch (Exception e) {
			// Any failure is logged, and returning false keeps the wizard open.
			log.severe("Could not create project.", e);
			return false;
		}
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// A progress monitor is required because `performFinish` runs its operation through the
		// container.
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		super.addPages();
		namePage = new WizardNewProjectCreationPage("NewProjectWizard");
		namePage.setTitle(I18N.PROJECT_FOLDER.value());
		namePage.setDescription(I18N.NAME_YOUR_NEW_AppName_APP_NAME_PROJECT.value("CityEngine"));
		namePage.setImageDescriptor(ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/CE-file-CEProject-large.svg"));
		// The proposed name is derived from "new_project" and made unique among existing projects.
		namePage.setInitialProjectName(NewFileUtils.getUniqueProjectName("new_project"));
		addPage(namePage);
	}
}
