/*
 * Runs an import wizard that reads a selected file into layers of a scene model. addPages builds
 * the importer's page, any extra pages and, when no scenes folder is reachable, a page that names
 * a new project. getParams builds the parameters once from the workbench selection: the file path,
 * an offset from a selected point, and the target variant. On finish, getOrCreateModel finds or
 * makes the scene to import into. performImport then runs the importer, keeps the new layers for
 * getResult, selects what was imported and frames it when it reaches outside the old model bounds;
 * init must set the selection first.
 */
package com.talmetra.ceui.wizards;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEAbstractLayerImporter;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerFactory;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cemodel.IImportParams;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.commands.FrameLayerCommand;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.CEProjectNature;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.corebounce.caf.Flags;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.math.Vector3D;
import org.corebounce.rcp.Log;
import org.corebounce.script.IScriptableImportWizard;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * P is the parameter class that getParams instantiates; subclasses supply the first page through
 * newImportPage and may add more in addSuplementaryImportPages.
 */
public abstract class CELayerImportWizard<P extends CEImportParams> extends Wizard implements IScriptableImportWizard {
	final static Log LOG = Activator.getDefault().log;
	protected CELayerImportWizardPage<P> importPage;
	protected WizardNewProjectCreationPage namePage;
	protected CEAbstractLayerImporter importer;
	/**
	 * Importer extensions joined with commas, e.g. {"obj","dae"} gives "obj,dae"; canHandle splits
	 * this on comma or semicolon.
	 */
	protected String extensions;
	private IStructuredSelection selection;
	private Class<P> paramType;
	/**
	 * Null until the first getParams call, which builds it once and caches it.
	 */
	private P importParams;
	/**
	 * Written into the params under "targetVariant"; the constructor replaces the default with the
	 * open editor's selected variant.
	 */
	private CEVariant targetVariant = CEVariants.DEFAULT_VARIANT;
	/**
	 * Layers added by the last import, handed out by getResult; performImport clears it before
	 * filling it.
	 */
	private Set<CELayer> layers = new HashSet<>();

	public CELayerImportWizard(CEAbstractLayerImporter importer, Class<P> paramType) {
		if (importer == null) {
			throw new NullPointerException("importer == null");
		}
		this.extensions = Arrays.stream(importer.getExtensions()).collect(Collectors.joining(","));
		this.importer = importer;
		this.paramType = paramType;
		this.setNeedsProgressMonitor(true);

		// The variant is read only here, so a later change has to go through setTargetVariant.
		if (CEModelEditor.getCurrentCEEditor() != null) {
			this.targetVariant = CEModelEditor.getCurrentCEEditor().getSelectedVariant();
		}
	}

	public boolean supportsHeadlessExecution() {
		return true;
	}

	@Override
	public final void addPages() {
		// On failure namePage is never built and stays null, which canFinish checks for.
		try {
			this.importPage = newImportPage();
		} catch (CEModel.UserDoesntWantACoordinateSystemException e) {
			LOG.info(e.getMessage());
			performCancel();
			return;
		} catch (Exception e) {
			// Any other failure leaves only an error page that shows the localized message.
			addPage(new ErrorPage(I18N.CANNOT_CREATE_IMPORT_WIZARD_PAGE_e_getLocalizedMessage.value(e.getLocalizedMessage())));
			return;
		}

		// The name page is built even when it is not added, so later code can read it without a
		// null check.
		this.namePage = new WizardNewProjectCreationPage("NewProjectWizard");
		this.namePage.setTitle(I18N.PROJECT_FOLDER.value());
		this.namePage.setDescription(I18N.NAME_YOUR_NEW_AppName_APP_NAME_PROJECT.value("CityEngine"));
		this.namePage.setImageDescriptor(ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/CE-file-CEProject-large.svg"));
		addPage(importPage);
		addSuplementaryImportPages();
		// The project name page appears only when neither the selection nor the current editor
		// leads to a scenes folder.
		if (!hasSceneFolder()) {
			addPage(namePage);
		}
	}

	/**
	 * Overrides to extend the default wizard. 
	 */
	protected void addSuplementaryImportPages() {
	}

	protected abstract CELayerImportWizardPage<P> newImportPage() throws Exception, CEModel.UserDoesntWantACoordinateSystemException;

	public P getParams() throws Exception {
		if (this.importParams == null) {
			// A P already in the selection is reused as is; otherwise a new one is made with the
			// no-arg constructor.
			this.importParams = SelectionUtilities.firstElement(getSelection(), this.paramType);
			try {
				if (this.importParams == null) {
					this.importParams = this.paramType.newInstance();
				}
			} catch (Throwable e) {
				//Should always succeed.
				LOG.severeNoDialog(e);
			}
			//Fill selected file or folder from selection
			File file = null;
			{
				// A workspace resource in the selection takes precedence over a plain File.
				IResource resource = SelectionUtilities.firstElement(this.selection, IResource.class);
				if (resource != null) {
					file = WorkspaceResources.toFile(resource);
				}
			}
			if (file == null) {
				file = SelectionUtilities.firstElement(this.selection, File.class);
			}
			if (file != null) {
				// A "File" field flagged WS_FILE needs a workspace path, so a file outside the
				// workspace is only logged and the field is left unset.
				if (this.importParams.getFieldInfo("File").contains(Flags.Flag.WS_FILE)) {
					IFile[] files = WorkspaceResources.toIFile(file);
					if (files.length > 0) {
						//converting a File to CE specific WS_Files
						this.importParams.put("File", TextUtilities.toString(files[0].getFullPath()));
					} else {
						LOG.warning("Cannot import '" + file.getAbsolutePath() + "' from the file system. Import file into workspace first.");
					}
				} else {
					//converting a File to CE specific CE_Files
					this.importParams.put("File", file.getAbsolutePath());
				}
			}
			// A selected point moves the import so it lands there: the offset is minus the box
			// center in X and Z and minus min Y, plus the point. With center X 10, min Y 2, center
			// Z -4 and point (100,0,50), the offset becomes {90,-2,54}, or {90,54} when the
			// existing offset has two entries.
			Vector3D v = SelectionUtilities.firstElement(this.selection, Vector3D.class);
			if (v != null) {
				if (this.importParams.containsKey("Offset") && this.importParams instanceof GeometryImportParams) {
					C3DBoundingBox boundingBox = ((OffsetParams<?>) this.importParams).getBoundingBoxAndCoordSys().left;
					// With no bounding box, the offset is the point itself.
					double offsetX = boundingBox == null ? 0 : -boundingBox.getCenterX();
					double offsetY = boundingBox == null ? 0 : -boundingBox.getMinY();
					double offsetZ = boundingBox == null ? 0 : -boundingBox.getCenterZ();

					double[] offsetXZ = (double[]) this.importParams.get("Offset");
					if (offsetXZ.length == 2) {
						this.importParams.put("Offset", new double[] { offsetX + v.c[0], offsetZ + v.c[2] });
					} else {
						this.importParams.put("Offset", new double[] { offsetX + v.c[0], offsetY + v.c[1], offsetZ + v.c[2] });
					}
				}
			}
			this.importParams.put("targetVariant", this.targetVariant);
		}
		return this.importParams;
	}

	public void setTargetVariant(CEVariant targetVariant) {
		this.targetVariant = targetVariant;
		// Params that are already built are updated at once; otherwise getParams picks up the
		// stored variant.
		if (this.importParams != null) {
			this.importParams.put("targetVariant", this.targetVariant);
		}
	}

	public static CEModel getOrCreateModel(IWizardContainer container, final IStructuredSelection selection, final WizardNewProjectCreationPage namePage, final IImportParams params) {
		// Scene name is the import file's base name, e.g. "roads.shp" gives "roads" and the scene
		// file "roads.cej".
		final String name = TextUtilities.stripFileExtension(params.getFile().getName());
		// With no open editor, the selection is walked until an editor opens: a .cej file is
		// opened directly, and any other resource whose project has a scenes folder gets a new
		// scene. Failures are logged and the next element is tried.
		if (CEModelEditor.getCurrentCEEditor() == null) {
			Iterator<?> iter = SelectionUtilities.elements(selection).iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (obj instanceof IFile && TextUtilities.hasFileExtension((IFile) obj, new String[] { "cej" })) {
					try {
						EditorUtilities.openEditor(WorkbenchUtilities.getActivePage(), (IFile) obj, true);
						break;
					} catch (PartInitException e) {
						LOG.warning(e);
					}
				} else if (obj instanceof IResource) {
					try {
						IFolder scenesFolder = CEFolder.SCENES.getFolder(((IResource) obj).getProject(), true);
						if (scenesFolder != null) {
							File file = new File(WorkspaceResources.toFile(scenesFolder), name + ".cej");
							// Here the name is always passed through incrementFileName; the
							// new-project branch below does so only when the file exists.
							file = IOUtilities.incrementFileName(file);
							file.createNewFile();

							IFile[] files = WorkspaceResources.toIFile(file);
							if (files.length > 0) {
								CEModelProvider.getDefault().storeDocument(files[0], CEModelProvider.newCEModel(name));
								EditorUtilities.openEditor(WorkbenchUtilities.getActivePage(), files[0], true);
								break;
							}
						}
					} catch (Exception e) {
						LOG.warning(e);
					}
				}
			}
		}
		// An editor opened above, or one that was already open, supplies the model; otherwise a
		// new project is made from the name page.
		if (CEModelEditor.getCurrentCEEditor() != null) {
			return CEModelProvider.getDefault().getCurrentModel();
		} else {
			final IPath locationPath = namePage.getLocationPath();
			final String projectName = namePage.getProjectName();
			// With an empty project name nothing is created and the code falls through to the
			// provider's current model.
			if (namePage.getProjectName() != null && namePage.getProjectName().length() > 0) {
				IRunnableWithProgress runnable = new IRunnableWithProgress() {
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException {
						try {
							// Three ticks: one at the start, one after the project and scene are
							// created, one after the wait for the editor.
							monitor.beginTask(I18N.CREATING_PROJECT_.value(), 3);
							// A one-element array lets the runnable on the UI thread set a flag
							// that the worker thread reads afterwards.
							final boolean[] editorOpened = new boolean[1];
							monitor.worked(1);
							{//Create Project                                                                                                      
								IProject project = CEProjectNature.createProject(monitor, locationPath, projectName);
								IFile sceneFile = null;
								{
									//Create CEModel
									IFolder scenesFolder = CEFolder.SCENES.getFolder(project, true);
									if (scenesFolder != null) {
										File file = new File(WorkspaceResources.toFile(scenesFolder), name + ".cej");
										if (file.exists()) {
											file = IOUtilities.incrementFileName(file);
										}
										file.createNewFile();
										IFile[] files = WorkspaceResources.toIFile(file);
										if (files.length > 0) {
											sceneFile = files[0];
											final IFile sceneFileFinal = sceneFile;
											// Storing the document and opening the editor run on
											// the SWT thread; SYNC blocks until done, so
											// editorOpened is set before the wait starts.
											ExecDomain.SWT.schedule(new GuardedRunnable() {
												@Override
												public void runGuarded() {
													try {
														CEModelProvider.getDefault().storeDocument(sceneFileFinal, CEModelProvider.newCEModel(name));
														EditorUtilities.openEditor(WorkbenchUtilities.getActivePage(), sceneFileFinal, true);
														editorOpened[0] = true;
													} catch (Exception e) {
														LOG.warning(e);
													}
												}
											}, Exec.SYNC);
										}
									}
								}
							}
							monitor.worked(1);
							//Wait for the new model's editor; performFinish then imports into it (importing here as well gave each layer twice)
							ExecDomain.SWT.schedule(new GuardedRunnable() {
								@Override
								public void runGuarded() {
									try {
										// Sleeps at least once and repeats only while an editor
										// was opened but is not yet current; if opening failed, it
										// leaves after the first sleep.
										do {
											ThreadUtilities.sleep(500);
										} while (editorOpened[0] && CEModelEditor.getCurrentCEEditor() == null);
									} catch (Exception e) {
										LOG.warning(e);
									}
								}
							}, Exec.SYNC);
							monitor.worked(1);
						} catch (Exception e) {
							// Wrapping makes container.run rethrow the failure, which is handled
							// below.
							throw new InvocationTargetException(e);
						} finally {
							monitor.done();
						}
					}
				};

				try {
					// Forked (so the runnable above runs off the UI thread) and not cancelable.
					container.run(true, false, runnable);
					return CEModelEditor.getCurrentCEEditor().getModel();
				} catch (InterruptedException e) {
					//cancel
				} catch (InvocationTargetException e) {
					Throwable t = e.getTargetException();
					LOG.warning(t);
					// Errors are shown to the user and null is returned, so performFinish returns
					// false and the wizard stays open.
					MessageDialog.openError(container.getShell(), I18N.ERROR_V2.value(), t.getMessage());
				}
				return null;
			}
		}
		return CEModelProvider.getDefault().getCurrentModel();
	}

	@Override
	public boolean performFinish() {
		try {
			if (!this.importPage.performFinish()) {
				return false;
			}
			CEModel model = getOrCreateModel(getContainer(), this.selection, this.namePage, getParams());
			if (model == null) {
				return false;
			}
			// getParams returns the same cached instance that was used to find the model.
			performImport(model, getParams());
			return true;
		} catch (Exception e) {
			LOG.warning(e);
		}
		return false;
	}

	private void performImport(final CEModel model, final CEImportParams params) throws IOException {
		IRunnableWithProgress op = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					// Bounds before the import, compared afterwards in needFrame.
					C3DBoundingBox obb = CEModelUtilities.compModelBoundingBox(model);
					List<ICEModelProvider> addedContent = CELayerFactory.importLayers(model, params, monitor);
					monitor.beginTask(I18N.FINISHING_.value(), IProgressMonitor.UNKNOWN);
					// Cleared so that getResult shows only this import.
					CELayerImportWizard.this.layers.clear();
					for (ICEModelProvider p : addedContent) {
						if (p instanceof CELayer) {
							CELayerImportWizard.this.layers.add((CELayer) p);
						} else if (p instanceof ICELayerObject) {
							CELayerImportWizard.this.layers.add(((ICELayerObject) p).getLayer());
						}
					}
					Set<IC3DObject> objects = expandLayerSelection(addedContent);
					select(model, objects);
					// Framing happens only when the imported content reaches outside the old
					// bounds in 2D.
					if (CELayerImportWizard.needFrame(obb, CEModelUtilities.compModelBoundingBox(model), addedContent)) {
						FrameLayerCommand.frameObjectsAsync(objects);
					}
				} catch (Exception e) {
					monitor.done();
					throw new InvocationTargetException(e);
				}
				monitor.done();
			}
		};
		try {
			// Relocation is blocked for the whole import and allowed again in finally, even when
			// the import fails.
			model.preventRelocate();
			// Runs on the UI thread (fork false) and cannot be cancelled.
			this.getContainer().run(false, false, op);
		} catch (InvocationTargetException e) {
			// Importer failures reach performFinish as an IOException.
			throw new IOException(e.getTargetException());
		} catch (Exception e) {
			LOG.warning(e);
		} finally {
			model.allowRelocate(false);
		}
	}

	private static void select(CEModel model, Collection<IC3DObject> objects) {
		model.getSelectionProvider().setSelection(new LeadStructuredSelection(objects));
	}

	/**
	 * Enlarges obb2, the bounds after the import, in place by the box of every added 3D object,
	 * then reports whether the result is not contained in obb in 2D.
	 */
	private static boolean needFrame(C3DBoundingBox obb, C3DBoundingBox obb2, Collection<ICEModelProvider> addedContent) {
		for (Object obj : addedContent) {
			if (obj instanceof IC3DObject) {
				obb2.add(((IC3DObject) obj).getBoundingBox());
			}
		}
		return !obb.contains2d(obb2);
	}

	@Override
	public boolean canFinish() {
		// Finishing needs complete pages (an error page never is) and either a scenes folder to
		// import into or a non-empty name for the new project.
		if (!super.canFinish()) {
			return false;
		}
		// namePage is null when the import page could not be built.
		if (hasSceneFolder() || (namePage != null && namePage.getProjectName() != null && namePage.getProjectName().length() > 0)) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean needsProgressMonitor() {
		return true;
	}

	/**
	 * True at the first selected resource whose project has a scenes folder; otherwise the current
	 * editor decides.
	 */
	private boolean hasSceneFolder() {
		Iterator<?> iter = SelectionUtilities.elements(selection).iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj instanceof IResource) {
				IFolder scenesFolder = CEFolder.SCENES.getFolder(((IResource) obj).getProject(), true);
				if (scenesFolder != null) {
					return true;
				}
			}
		}
		//Fall back to the scenes folder of the current editor.
		return CEProjectFolders.getContainer(CEFolder.SCENES, CEModelEditor.getCurrentCEEditor(), false) != null;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public final boolean canHandle(String file) {
		// The file extension is lowercased and compared exactly, so "Model.OBJ" matches an entry
		// "obj" but never "OBJ"; no extension means false.
		String fileExt = TextUtilities.getFileExtensionWithoutDot(file).toLowerCase();
		if (fileExt.isEmpty()) {
			return false;
		}
		for (String s : this.extensions.split("[;,]")) {
			if (s.equals(fileExt)) {
				return true;
			}
		}
		return false;
	}

	public final ISelection getSelection() {
		return this.selection;
	}

	@Override
	public final IFile getSelectedFile() {
		return (IFile) SelectionUtilities.firstElement(this.selection, IFile.class);
	}

	@Override
	public final Collection<?> getResult() {
		// Returns the field itself, so its contents change with the next import.
		return this.layers;
	}

	/**
	 * 3D objects are kept as they are and layers are replaced by their objects; an identity set
	 * keeps distinct objects even when they compare equal.
	 */
	private static Set<IC3DObject> expandLayerSelection(Collection<ICEModelProvider> addedContent) {
		Set<IC3DObject> c3dObjects = new IdentityHashSet<>();
		for (ICEModelProvider o : addedContent) {
			if (o instanceof IC3DObject) {
				c3dObjects.add((IC3DObject) o);
			} else if (o instanceof CELayer) {
				c3dObjects.addAll(expandLayerSelection((CELayer) o));
			}

		}
		return c3dObjects;
	}

	/**
	 * Collects each layer object plus the derivables it reports for getDerivables(false).
	 */
	private static Set<IC3DObject> expandLayerSelection(CELayer layer) {
		Set<IC3DObject> c3dObjects = new IdentityHashSet<>();
		for (ICELayerObject o : layer.getLayerObjects()) {
			if (o instanceof IDerivableSource) {
				for (IDerivable derivable : ((IDerivableSource) o).getDerivables(false)) {
					c3dObjects.add(derivable);
				}
			}
			// Every layer object is cast to IC3DObject, whether or not it has derivables.
			c3dObjects.add((IC3DObject) o);
		}
		return c3dObjects;
	}

}
