/*
 * Gives scripts static methods, each marked with ScriptMethod, for workspace files, the current
 * scene, the selection, the coordinate system, refreshing, waiting for an idle UI and running
 * algorithms. Most methods look up the current scene through CEModelProvider on each call, and
 * then do nothing or return null when no scene is open. Workspace paths are resolved against the
 * current editor or project through CEProjectFolders. Before a .cej path is opened or created,
 * closeSceneIfCEJPath closes the current scene. newFile scans the newWizards extension point and
 * uses the first wizard that can be instantiated as IScriptableNewWizard and accepts the file's
 * MIME type.
 */
package com.talmetra.ceui;

import com.esri.prt.clients.ce.GenerateSlice;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICEAlgoAttributes;
import com.talmetra.ceui.commands.CEAlgoCommand;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.ScriptInterfaceCGA;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.coords.CoordSys;
import com.talmetra.coords.CoordSysFactory;
import com.talmetra.lang.cga.CEProjectFolders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.collections.Tuple2;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.MIME;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.corebounce.script.IScriptableImportWizard;
import org.corebounce.script.IScriptableNewWizard;
import org.corebounce.script.IScriptableWizard;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.script.ScriptTypesRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.EditorHistory;
import org.eclipse.ui.internal.EditorHistoryItem;
import org.eclipse.ui.internal.Workbench;

/**
 * Global script methods.
 */
public class ScriptInterface {

	/**
	 * The plug-in activator's logger, which openFile uses to record editor-opening failures it
	 * does not rethrow.
	 */
	static final Log log = Activator.getDefault().log;

	@ScriptMethod(description = "Deletes objects or a workspace file.", name = "delete")
	public static void delete(@ScriptArgument(description = "Objects or a file to delete, or null for current selection.", defaultValue = ScriptArgument.Value.NULL, name = "object")
	Object object) throws ExecutionException {
		try {
			// A String is taken as a workspace path, tried first as a folder and then as a file.
			// Any other value, including null, is expanded by ScriptInterfaceCGA.expandToSet and
			// deleted from the current scene as a selection.
			if (object instanceof String) {
				IResource res = getAndRefreshResource((String) object);
				// If the path resolves to nothing that exists, the call does nothing.
				if (res != null && res.exists()) {
					WorkspaceResources.deleteResource(res);
				}
			} else {

				CEModel model = CEModelProvider.getDefault().getCurrentModel();
				if (model != null) {
					EditOperations.deleteSelection(
							OperationManager.OP.DO,
							model,
							CEModelEditor.getCurrentCEEditor(),
							new EditOperations.DeleteSelectionState(model, ScriptInterfaceCGA.expandToSet(object).toArray()));
				}
			}
		} catch (Throwable e) {
			// Every failure, unchecked ones included, is rethrown as an ExecutionException that
			// names the object.
			throw new ExecutionException("Cannot delete " + object, e);
		}
	}

	@ScriptMethod(description = "Creates a new workspace file.", returnDescription = "The created file.", name = "newFile")
	public static IEditorPart newFile(
			@ScriptArgument(name = "workspacePath", description = "Workspace path of the file to create.") String fileName,
			@ScriptArgument(name = "interactive", description = "Run the new dialog interactively (let user finish).", defaultValue = ScriptArgument.Value.FALSE) boolean interactive)
			throws ExecutionException {

		IFile path = CEProjectFolders.resolveFile(null, CEModelEditor.getCurrentCEEditor(), fileName, false);
		// An unresolvable path is rejected before any wizard is looked up.
		if (path == null) {
			throw new ExecutionException("Illegal path '" + fileName + "'");
		}

		IExtensionRegistry reg = RegistryFactory.getRegistry();
		if (reg != null) {
			for (IConfigurationElement confElement : reg.getConfigurationElementsFor("org.eclipse.ui", "newWizards")) {
				try {
					IScriptableNewWizard wiz = ScriptInterface.tryInstantiateNewWizardClass(confElement);
					if (wiz != null && wiz instanceof IScriptableNewWizard) {
						// The wizard is chosen by the MIME content type derived from the file
						// name, not by the resolved path.
						if (wiz.canHandle(MIME.getContentTypeFor(fileName))) {
							// Creating a .cej file closes the open scene first.
							closeSceneIfCEJPath(fileName);

							// create folder first
							if (path.getParent() instanceof IFolder) {
								// Makes sure the parent folder exists before the wizard writes the
								// file. A file directly under a project has a parent that is not
								// an IFolder and skips this step.
								WorkspaceResources.createFolder((IFolder) path.getParent());
							}

							WizardUtilities.runScriptable((IScriptableWizard) wiz, interactive, path);

							// The result is whatever editor is active once the wizard has run.
							return WorkbenchUtilities.getActiveEditor();
						}
					}
				} catch (Throwable e) {
					// An error with any registry entry stops the whole scan; the remaining wizards
					// are not tried.
					throw new ExecutionException("Could not create new file '" + fileName + "'", e);
				}
			}
		}
		// Reached when there is no registry or no wizard accepts the type. For example, "a/b.xyz"
		// is reported as type 'xyz'.
		throw new ExecutionException("Cannot create new files of type '" + TextUtilities.getFileExtensionWithoutDot(fileName) + "'");
	}

	@ScriptMethod(description = "Closes the currently open CityEngine scene or given workspace file.", name = "closeFile")
	public static void closeFile(@ScriptArgument(name = "workspacePath", description = "Workspace path of the file to close or null to close current scene.", defaultValue = ScriptArgument.Value.NULL)
	String file) {
		if (file != null) {
			for (IEditorReference er : WorkbenchUtilities.getAllEditors()) {
				// Passing true restores editors that are not yet instantiated, so every open
				// editor is compared.
				IEditorPart ed = er.getEditor(true);
				if (ed != null) {
					// Editors are matched on the end of their path text. "x.cga" closes every
					// editor whose path ends with it, e.g. both "/p/rules/x.cga" and "/q/x.cga".
					if (TextUtilities.toString(EditorUtilities.getPath(ed)).endsWith(file)) {
						EditorUtilities.closeEditor(ed, false);
					}
				}
			}
		} else {
			CEModelEditor model = CEModelEditor.getCurrentCEEditor();
			if (model != null) {
				// With a null path only the current scene editor is closed, and this waits until
				// the close has run.
				model.closeEditor(Exec.SYNC);
			}
		}
	}

	@ScriptMethod(description = "Opens a file in the workspace.", returnDescription = "The newly opened window.", name = "openFile")
	public static IWorkbenchPart openFile(@ScriptArgument(name = "workspacePath", description = "Workspace path of the file to open or null to show a file dialog.", defaultValue = ScriptArgument.Value.NULL)
	String file) throws ExecutionException {
		// One-element holder for the opened part. If it is still null at the end, the call throws.
		final IWorkbenchPart[] part = new IWorkbenchPart[1];
		if (file == null) {
			// The dialog lists .cga, .vcga, .cej and .py files, starting from the active editor's
			// resource.
			WorkspaceFileDialog dialog = new WorkspaceFileDialog(WorkbenchUtilities.getActiveShell(true),
					4, I18N.OPEN_WORKSPACE_FILE_.value(),
					WorkspaceResources.getWorkspaceRoot(),
					EditorUtilities.getResource(WorkbenchUtilities.getActiveEditor()), "cga", "vcga", "cej",
					"py");
			dialog.open();
			// Cancelling returns null at once, without pruning the history or throwing.
			if (dialog.getResult() == null) {
				return null;
			}
			IResource res = WorkspaceResources.getWorkspaceRoot().findMember(dialog.getResult());
			if (res instanceof IFile) {
				try {
					closeSceneIfCEJPath(TextUtilities.toString(res.getFullPath()));
					part[0] = EditorUtilities.openEditor(WorkbenchUtilities.getActivePage(), (IFile) res, true);
				} catch (Exception e) {
					// The failure is only logged, so the call ends in the "Could not open"
					// exception below.
					log.warning(e);
				}
			}
		} else {
			try {
				IFile res = CEProjectFolders.resolveFile(null, CEModelEditor.getCurrentCEEditor(), file, true);
				if (res == null) {
					// Only PartInitException is caught here, so this not-found exception reaches
					// the caller.
					throw new ExecutionException("File '" + file + "' not found");
				}
				closeSceneIfCEJPath(file);

				part[0] = EditorUtilities.openEditor(WorkbenchUtilities.getActivePage(), res, true);
			} catch (PartInitException e) {
				log.warning(e);
			}
		}

		// keep only scene files in the editor history
		EditorHistory hist = ((Workbench) PlatformUI.getWorkbench()).getEditorHistory();
		// Removes from the editor history every entry whose name lacks the .cej extension.
		for (EditorHistoryItem i : hist.getItems()) {
			if (!TextUtilities.hasFileExtension(i.getName(), "cej")) {
				hist.remove(i);
			}
		}

		if (part[0] != null) {
			return part[0];
		}
		throw new ExecutionException("Could not open file '" + file + "'");
	}

	/**
	 * Makes opening or creating a scene file replace the scene that is currently open.
	 */
	static void closeSceneIfCEJPath(String workspacePath) {
		if (TextUtilities.hasFileExtension(workspacePath, "cej")) {
			closeFile(null);
		}
	}

	@ScriptMethod(description = "Saves an open file.", name = "saveFile")
	public static void saveFile(@ScriptArgument(name = "workspacePath", description = "Workspace path of the file to save or null to save the current scene.", defaultValue = ScriptArgument.Value.NULL)
	String file) throws ExecutionException {
		boolean didSave = false;
		// A null path with no scene open saves nothing and ends in the exception below.
		if (file == null && CEModelEditor.getCurrentCEEditor() != null) {
			CEModelEditor.getCurrentCEEditor().doSave(new NullProgressMonitor());
			didSave = true;
		} else if (file != null) {

			for (IEditorReference er : WorkbenchUtilities.getAllEditors()) {
				IEditorPart ed = er.getEditor(true);
				if (ed != null) {
					// Matching is by path suffix, so every open editor whose path ends with the
					// given text is saved.
					if (TextUtilities.toString(EditorUtilities.getPath(ed)).endsWith(file)) {
						ed.doSave(new NullProgressMonitor());
						didSave = true;
					}
				}
			}

			// A .cej name that is not open in any editor saves the current scene under that name
			// in the scenes folder, as a Save As.
			if (!didSave && TextUtilities.hasFileExtension(file, "cej")) {
				if (CEModelEditor.getCurrentCEEditor() != null) {
					CEModelEditor.getCurrentCEEditor().doSaveAs(CEProjectFolders.resolveFile(CEFolder.SCENES, CEModelEditor.getCurrentCEEditor(), file, false));
					didSave = true;
				}
			}
		}
		if (!didSave) {
			throw new ExecutionException("Could not find an open file named '" + file + "'");
		}
	}

	@ScriptMethod(description = "Converts the local (workspace) path to an absolute file system path.", returnDescription = "An absolute file system path.", name = "toFSPath")
	public static String toFSPath(@ScriptArgument(name = "workspacePath", description = "Workspace path to convert to a absolute file system path.") String path)
			throws ExecutionException {
		// The path is tried as a file first and only then as a container, which is resolved with
		// true as the last argument.
		IFile file = CEProjectFolders.resolveFile(null, ScriptTypesRegistry.getCurrentProject(), path, false);
		if (file != null) {
			return WorkspaceResources.toFile(file).getAbsolutePath();
		}
		IContainer container = CEProjectFolders.resolveContainer(null, ScriptTypesRegistry.getCurrentProject(), path, true);
		if (container != null) {
			return WorkspaceResources.toFile(container).getAbsolutePath();
		}
		throw new ExecutionException("Invalid workspace path: '" + path + "'");
	}

	@ScriptMethod(description = "Gets the current CityEngine scene.", returnDescription = "the current CityEngine scene.", name = "scene")
	public static CEModelEditor getScene() {
		return CEModelEditor.getCurrentCEEditor();
	}

	@ScriptMethod(description = "Sets the current scene coordinate system (does NOT relocate the scene).", name = "setSceneCoordSystem")
	public static void setSceneCS(@ScriptArgument(name = "description", description = "The coordinate system description als AUTH:CODE, proj4 or WKT format.")
	String description) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model != null) {
			try {
				// The format is left UNKNOWN so that the factory decides how to read the
				// description. Any failure leaves the scene's coordinate system unchanged.
				CoordSys cs = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.UNKNOWN, description);
				model.setSceneCS(cs);
			} catch (Throwable e) {
				// invalid descriptions are ignored
			}
		}
	}

	@ScriptMethod(description = "Gets the scenes coordinate system.", returnDescription = "a string touple containing AUTH:CODE and label. None if not set", name = "getSceneCoordSystem")
	public static Tuple2<String, String> getSceneCS() {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null) {
			return null;
		}
		// With no scene, or no coordinate system flagged, the result is null. A flagged but null
		// system gives a tuple of two nulls.
		if (!model.hasSceneCS()) {
			return null;
		}

		CoordSys cs = model.getSceneCS();
		if (cs == null) {
			return new Tuple2<String, String>(null, null);
		}
		return new Tuple2<String, String>(cs.getAuthorityAndCode(), cs.getLabel());
	}

	@ScriptMethod(description = "Gets the current CityEngine project name.", returnDescription = "the current CityEngine project name.", name = "project")
	public static String getProject() {
		return ScriptTypesRegistry.getCurrentProject() == null ? null : ScriptTypesRegistry.getCurrentProject().getName();
	}

	@ScriptMethod(description = "Gets the current CityEngine selection.", returnDescription = "The current CityEngine selection.", name = "selection")
	public static Collection<Object> getSelection() {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null) {
			return null;
		}
		// Component objects are left out. If nothing is left, the result is null, e.g. when only
		// component objects are selected.
		Object[] selected = model.getSelectionProvider().getSelectedObjects();
		Collection<Object> ret = new ArrayList<Object>(selected.length);
		for (Object e : selected) {
			if (!(e instanceof IC3DComponentObject)) {
				ret.add(e);
			}
		}
		if (ret.isEmpty()) {
			return null;
		}
		return ret;
	}

	@ScriptMethod(description = "Sets the current CityEngine selection to the given object(s).", name = "setSelection")
	public static void setSelection(@ScriptArgument(name = "objects", description = "The objects to select.") Object objects) {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model != null) {
			// The argument is expanded to a set and replaces the whole selection, which stays
			// empty if no scene is open.
			model.getSelectionProvider().setSelection(new LeadStructuredSelection(ScriptInterfaceCGA.expandToSet(objects)));
		}
	}

	@ScriptMethod(description = "Gets the workspace root.", returnDescription = "The workspace root ('/').", name = "getWorkspaceRoot", isThreadSave = true)
	public static String getWorkspaceRoot() {
		return "/";
	}

	@ScriptMethod(description = "Refreshes the workspace.", name = "refreshWorkspace")
	public static void refreshWorkspace() {
		// Refreshes the whole workspace synchronously behind a busy cursor. Any refresh error is
		// discarded.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			@Override
			public void run() {
				try {
					WorkspaceResources.refresh(WorkspaceResources.getWorkspaceRoot(), Exec.SYNC);
				} catch (Throwable e) {
					// ignore
				}
			}
		});
	}

	@ScriptMethod(description = "Refreshes the given local (workspace) path, updating the user interface and resources "
			+ "available to the current state of the filesystem.", name = "refreshFolder")
	public static void refreshFolder(@ScriptArgument(name = "refreshPath", description = "Workspace path to refresh. Can be a folder that's not yet available in the workspace.") String path)
			throws ExecutionException {
		// A path that still resolves to nothing existing after the refresh is reported as invalid.
		IResource res = getAndRefreshResource(path);
		if (res == null || !res.exists()) {
			throw new ExecutionException("Invalid workspace path: '" + path + "'");
		}
	}

	private static IResource getAndRefreshResource(String path) throws ExecutionException {
		// The path is resolved and refreshed as a container first, so a folder that is new on disk
		// becomes visible before the exists check.
		IResource res = CEProjectFolders.resolveContainer(null, ScriptTypesRegistry.getCurrentProject(), path, false);
		if (res != null) {
			try {
				WorkspaceResources.refresh(res, Exec.SYNC);
			} catch (CoreException e) {
				// A refresh failure becomes an ExecutionException that carries only the path.
				throw new ExecutionException("Error refreshing: '" + path + "'");
			}
		}
		// If no existing container matches, the path is retried as a file. Otherwise the container
		// is returned even if it does not exist, or null.
		if (res == null || !res.exists()) {
			IResource file = CEProjectFolders.resolveFile(null, ScriptTypesRegistry.getCurrentProject(), path, false);
			if (file != null && file.exists()) {
				return file;
			}
		}
		return res;
	}

	@ScriptMethod(description = "Wait until the user interface is idle (e.g. no UI action is running, "
			+ "all animations have finished and all generated models are visible).", name = "waitForUIIdle")
	public static void waitForUIIdle() {
		// Polls until one pass finds every busy condition false.
		for (;;) {
			boolean busy;

			// Pending UI events are processed on each pass so that queued UI work can finish.
			SWTUtilities.processPendingEvents(Display.getDefault());

			busy = false;
			List<C3DOnscreen> list = C3DUtilities.getSharedCanvases();
			for (C3DOnscreen canvas : list) {
				busy |= canvas.isAnimationRunning();
			}

			// currentJob reports the job running in the calling thread, if there is one.
			busy |= Job.getJobManager().currentJob() != null;

			busy |= CEModel.getCGAControl().hasWaitingDerivations();

			CEModel model = CEModelProvider.getDefault().getCurrentModel();
			if (model != null) {
				busy |= model.getUI().getNativeRender().getRenderQueueSize() > 0;
			}

			// Model generation still running also counts as busy.
			busy |= GenerateSlice.getActiveGenerates() > 0;

			if (!busy) {
				break;
			}

			try {
				// Waits 50 ms between passes.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt is printed and polling continues.
				e.printStackTrace();
			}
		}
	}

	public static <A extends ICEAlgoAttributes>
			void runAlgo(Class<? extends CEAlgoCommand<A, ?>> algo, Class<? extends A> attributesRequired, Object target, Object attributes) throws ExecutionException {
		// Delegates with null targets disallowed, so a null target does nothing.
		runAlgo(algo, attributesRequired, target, attributes, false);
	}

	public static <A extends ICEAlgoAttributes>
			void runAlgo(Class<? extends CEAlgoCommand<A, ?>> algo, Class<? extends A> attributesRequired, Object target, Object attributes, boolean nullTargetAllowed)
					throws ExecutionException {

		// Returns silently instead of throwing when the target is null and null is not allowed, or
		// when no scene is open.
		if (!nullTargetAllowed && target == null) {
			return;
		}

		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null) {
			return;
		}

		if (attributes != null) {
			// Attributes supplied by the caller must be instances of the required type; null skips
			// this check.
			if (!attributesRequired.isInstance(attributes)) {
				throw new ExecutionException("Illegal settings type provided");
			}
		}

		try {
			CEAlgoCommand<A, ?> command = algo.newInstance();

			A a = (A) attributes;
			if (a == null) {
				// Missing attributes are replaced by a default instance of the required class,
				// which needs a no-argument constructor.
				a = attributesRequired.newInstance();
			}

			// The target is expanded to a set before the command runs on the current model.
			command.execute(model, new NullProgressMonitor(), ScriptInterfaceCGA.expandToSet(target), a);
		} catch (Throwable e) {
			throw new ExecutionException("Could not run " + algo.getName(), e);
		}
	}

	private static <T extends IScriptableWizard> T tryInstantiateWizardClass(Class<T> cls, IConfigurationElement confElement) {
		Class<?> clz = getClass(confElement);
		// The class is loaded and checked before any instance is created, so wizards of another
		// kind are never instantiated.
		if (clz != null && cls.isAssignableFrom(clz)) {
			return (T) tryInstantiateWizardClass(confElement);
		}
		return null;
	}

	public static IScriptableNewWizard tryInstantiateNewWizardClass(IConfigurationElement confElement) {
		return tryInstantiateWizardClass(IScriptableNewWizard.class, confElement);
	}

	public static IScriptableImportWizard tryInstantiateImportWizardClass(IConfigurationElement confElement) {
		return tryInstantiateWizardClass(IScriptableImportWizard.class, confElement);
	}

	private static Class<?> getClass(IConfigurationElement confElement) {
		// Configuration elements with no class attribute are skipped.
		String className = confElement.getAttribute("class");
		if (className == null) {
			return null;
		}
		Class<?> cls = null;
		try {
			// Any loading failure yields null, so the caller moves on to the next element.
			cls = ClassUtilities.getGlobalClassloader().loadClass(className);
		} catch (Throwable e) {
			return null;
		}

		return cls;
	}

	private static IScriptableWizard tryInstantiateWizardClass(IConfigurationElement confElement) {
		IScriptableWizard wizard = null;
		try {
			// Any failure, including a class that is not an IScriptableWizard, yields null.
			wizard = (IScriptableWizard) confElement.createExecutableExtension("class");
		} catch (Throwable e) {
			return null;
		}

		return wizard;
	}

}
