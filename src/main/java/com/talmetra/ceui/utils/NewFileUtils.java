package com.talmetra.ceui.utils;

import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.ceui.wizards.NewCEProjectfolderWizard;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import org.corebounce.editors.IEditorHistoryItem;
import org.corebounce.editors.IEditorHistoryService;
import org.corebounce.script.IScriptableWizard;
import org.corebounce.script.ScriptControl;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Helpers that choose paths and names for new files and projects in the workspace.
 */
public class NewFileUtils {

  /**
   * Provides a unique file for the given folder type and base name based on the existing selection
   * @param wizard scriptable wizard (optional)
   * @param ceFolder target CityEngine folder
   * @param baseName base name of the new file
   * @param extension extension of the new file
   * @param isMessageDialogShown whether to open the new project wizard if no target folder is found
   * @return file
   */
  public static IPath getUniqueFileFromSelection(IScriptableWizard wizard, CEFolder ceFolder, String baseName, String extension, boolean isMessageDialogShown) {
    IContainer container = null;

    // A file selected in the wizard takes precedence over the workbench selection.
    if (wizard != null && wizard.getSelectedFile() != null) {
      container = wizard.getSelectedFile().getParent();
    } else {
      // Check the active workbench window
      IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
      if (window != null) {
        ISelection selection = window.getSelectionService().getSelection();
        if (selection instanceof IStructuredSelection) {
          IStructuredSelection structuredSelection = (IStructuredSelection) selection;
          // The first container or file in the selection wins; other elements are skipped.
          for (Object object : structuredSelection.toArray()) {
            if (object instanceof IContainer) {
              container = (IContainer) object;
              break;
            } else if (object instanceof IFile) {
              container = ((IFile) object).getParent();
              break;
            }
          }
        }
      }
    }

    // Derive the target folder from the selected container; for a project use its CityEngine folder
    IPath folderPath = null;
    if (container != null) {
      // A project maps to its ceFolder subfolder, but only if it is accessible. Otherwise the path
      // stays null.
      if (!(container instanceof IProject)) {
        folderPath = container.getFullPath();
      } else if (((IProject) container).isAccessible()) {
        folderPath = ((IProject) container).getFile(ceFolder.toString()).getFullPath();
      }
    }

    // Any failure in these fallbacks is swallowed, and folderPath keeps whatever was found before.
    try {
      // When nothing is selected, try to use the current editor
      if (folderPath == null && CEModelEditor.getCurrentCEEditor() != null) {
        folderPath = CEProjectFolders.getContainer(ceFolder, CEModelEditor.getCurrentCEEditor(), false).getFullPath();
      }

      // Otherwise take the first file editor in the history as a reference
      if (folderPath == null) {
        IEditorHistoryService editorHistoryService = (IEditorHistoryService) WorkbenchUtilities.getService(null, IEditorHistoryService.class);

        for (IEditorHistoryItem historyItem : editorHistoryService.getHistory()) {
          IEditorInput input = historyItem.getInput();
          if (input instanceof FileEditorInput) {
            IFile file = ((FileEditorInput) input).getFile();
            // This fallback always uses the SCENES folder, whatever ceFolder was passed.
            folderPath = CEFolder.SCENES.getFolder(file, true).getFullPath();
            break;
          }
        }
      }

      // Still nothing in the editor history ? Use an available project from the workspace
      if (folderPath == null) {
        // There is no break, so the last real project wins.
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects(IResource.NONE)) {
          if (isARealProject(project)) {
            folderPath = CEProjectFolders.getContainer(ceFolder, project, true).getFullPath();
          }
        }
      }
    } catch (Throwable t) {
      // ignore
    }

    // no project yet ? create one.
    if (folderPath == null && isMessageDialogShown) {
      // The retry passes false, so the wizard opens at most once. If nothing is found then, the
      // workspace root is returned.
      new WizardDialog(null, new NewCEProjectfolderWizard()).open();
      return getUniqueFileFromSelection(wizard, ceFolder, baseName, extension, false);
    }

    // Workspace root
    if (folderPath == null) {
      // This path is the workspace root itself, with no file name appended.
      return ResourcesPlugin.getWorkspace().getRoot().getFullPath();
    }

    // Find a unique file name
    int index = 0;
    String indexToAppend = "";

    String newFileBaseName;
    if (ScriptControl.isSWTScriptExecution()) {
      // During script execution, wizard and its selected file must not be null here.
      newFileBaseName = TextUtilities.getFileNameWithoutExtension(wizard.getSelectedFile().getName()); // use the selected file's name during script execution
    } else {
      newFileBaseName = baseName;
    }

    Path path = new Path(newFileBaseName + indexToAppend + extension);
    IFolder root = ResourcesPlugin.getWorkspace().getRoot().getFolder(folderPath);

    // The extension is appended as given. Example: "model" + ".cej" gives model.cej, then
    // model1.cej, model2.cej, and so on until the name is free.
    while (root.exists(path)) {
      indexToAppend = "" + ++index;
      path = new Path(newFileBaseName + indexToAppend + extension);
    }

    return folderPath.append(path);
  }

  private static boolean isARealProject(IProject project) {
    // Library projects do not count as real projects.
    return project.isAccessible() && !project.getName().equals("ce.lib") && !project.getName().equals("ESRI.lib");
  }

  public static int numOpenProjects() {
    int count = 0;
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects(IResource.NONE)) {
      if (isARealProject(project)) {
        count++;
      }
    }
    return count;
  }

  /**
   * This checks the file system under the workspace location, not only the projects. Example:
   * "scene" gives scene1, then scene2, while those directories exist.
   */
  public static String getUniqueProjectName(String originalName) {
    String name = originalName, origin = originalName;
    IPath location = ResourcesPlugin.getWorkspace().getRoot().getLocation();
    int i = 1;
    IPath path = location.append(name);
    while (path.toFile().exists()) {
      name = origin + (i++);
      path = location.append(name);
    }
    return name;
  }

}
