// Stand-in for the host's new-scene wizard, written from the plug-in's calls (ScriptInterface.newFile, NewFileUtils): makes
// an empty .cej scene (the form of CESceneFile) at the folder and name of its one page and opens it in the scene editor;
// contributed in plugin.xml (File > New > Other... > 3D City Modelling > Scene).
package com.talmetra.cemodel;

import com.talmetra.ceui.utils.NewFileUtils;
import com.talmetra.cityengine.version.CEFolder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.MIME;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.script.IScriptableNewWizard;
import org.corebounce.script.ScriptControl;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/** A new empty scene: a script's file as given; for a user a free name in the scenes folder of the selection's project. */
public class NewSceneWizard extends Wizard implements INewWizard, IScriptableNewWizard {
	private IStructuredSelection selection;
	private IFile selectedFile;
	private WizardNewFileCreationPage page;

	public NewSceneWizard() {
		setWindowTitle("New Scene");
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
		selectedFile = Adapters.adapt(selection.getFirstElement(), IFile.class);
	}

	@Override
	public IFile getSelectedFile() {
		return selectedFile;
	}

	@Override
	public boolean canHandle(String contentType) {
		return MIME.getContentTypeFor("scene.cej").equals(contentType);
	}

	@Override
	public void addPages() {
		page = new WizardNewFileCreationPage("newScene", selection);
		page.setTitle("Scene");
		page.setDescription("Create a new empty scene.");
		page.setFileExtension("cej");
		IPath path = ScriptControl.isSWTScriptExecution() && selectedFile != null ? selectedFile.getFullPath()
				: NewFileUtils.getUniqueFileFromSelection(this, CEFolder.SCENES, "scene", ".cej", false);
		if (path.segmentCount() > 1) {
			page.setContainerFullPath(path.removeLastSegments(1));
			page.setFileName(path.lastSegment());
		}
		addPage(page);
	}

	/** Makes the file (not over a taken name) and opens it; a script is told why that failed, a user sees it on the page. */
	@Override
	public boolean performFinish() {
		// the page knows no folder of a project that does not exist (a script's path): the file is then the script's
		IFile file = page.getContainerFullPath() == null ? selectedFile
				: ResourcesPlugin.getWorkspace().getRoot().getFile(page.getContainerFullPath().append(page.getFileName()));
		String scene = "CEJ " + CESceneFile.MAJOR + " " + CESceneFile.MINOR + "\nscene "
				+ CESceneFile.escape(file.getFullPath().removeFileExtension().lastSegment()) + "\n";
		try {
			if (file.getParent() instanceof IFolder)
				WorkspaceResources.createFolder((IFolder) file.getParent());
			file.create(new ByteArrayInputStream(scene.getBytes(StandardCharsets.UTF_8)), false, null);
			EditorUtilities.openEditor(WorkbenchUtilities.getActivePage(), file, true);
		} catch (CoreException e) {
			page.setErrorMessage(e.getMessage());
			if (ScriptControl.isSWTScriptExecution())
				throw new IllegalStateException(e.getMessage(), e);
			return false;
		}
		return true;
	}
}
