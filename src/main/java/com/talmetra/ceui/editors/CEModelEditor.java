/*
 * Edits a scene file: it loads a CEModel through CEModelProvider, shows its layers and groups in a
 * CETree under a variant selector, and saves the model back through the provider. A new file input
 * goes through setFileInput and the base class into deserializeModel. That method runs
 * PostDeserialize on the SWT domain, which wires listeners, fills the tree, marks legacy sources
 * for auto-derivation and builds a ModelRegenerator; setFileInput then loads the scene's
 * perspective and runs the regenerator. Cut, copy and paste go through two static clipboards
 * shared by every editor instance. dispose undoes the listener registrations from PostDeserialize
 * and createPartControl, and closes the document.
 */
package com.talmetra.ceui.editors;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IUIDerivable;
import com.talmetra.cejournal.CETransactionException;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelLayer;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEModelListener;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.CEModelUI;
import com.talmetra.ceui.EditOperations;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.IPartWithVariantSelector;
import com.talmetra.ceui.actions.CopyHierarchyAction;
import com.talmetra.ceui.actions.CutHierarchyAction;
import com.talmetra.ceui.actions.DeleteHierarchyAction;
import com.talmetra.ceui.actions.PasteHierarchyAction;
import com.talmetra.ceui.actions.SelectAllAction;
import com.talmetra.ceui.commands.GenerateSpinningWheel;
import com.talmetra.ceui.commands.LightPanoramaCommand;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.ceui.views.Customizations;
import com.talmetra.ceui.views.Navigator;
import com.talmetra.cga.CEStaticModel;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.cga.Derivable;
import com.talmetra.cga.UIDerivationContext;
import com.talmetra.cityengine.version.CEFolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.editors.AbstractFileEditorRW;
import org.corebounce.editors.EditorUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.trans.IC3DBasisProvider;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.IPurgeHandler;
import org.corebounce.rcp.Log;
import org.corebounce.script.IScriptObjectContainer;
import org.corebounce.script.ScriptControl;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.FileSaveDialogs;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.ISharedSelectionPart;
import org.corebounce.ui.ISubstitutable;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.SiteUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.ui.preferences.IPreferenceResetter;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;
import org.corebounce.weakrefs.AutoDisposer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IShowEditorInput;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.FileEditorInput;

/**
 * The editor is also the root element of its own tree (getChildren, getLabel, getParent) and a
 * change unit for its model's ChangeCore.
 */
public final class CEModelEditor extends AbstractFileEditorRW implements
		ICEModelListener, ICEModelProvider, ISharedSelectionPart, ISaveablePart2, IShowEditorInput, IScriptObjectContainer<Object>,
		IChangeUnit<CEModel>, IGotoMarker, IPartWithVariantSelector {

	/** used with <code>IPreferenceResetter</code> */
	public static final String REGENERATE = "toggle_regenerate";
	/**
	 * Returned by getFileExtensions, which also filters the file list in the Save As dialog in
	 * doSaveAs.
	 */
	private static final String[] EXTENSIONS = new String[] { "cej" };
	/**
	 * Id of the tree's context menu manager; the menu is registered with the site under this id so
	 * contributions can target it.
	 */
	private static final String RMB_MENU_KEY = "com.talmetra.cityengine.views.ceModelEditor";
	static final Log log = Activator.getDefault().log;

	/**
	 * Preference key holding the path string of the last saved or loaded scene perspective, read
	 * and written through get/setSavedPespectiveId.
	 */
	public static final String PS_PERSPECTIVE = "current.perspective";
	public static final String CE_JOURNAL_MIME = "application/x-ce-journal";

	/** Context menu manager of the tree */
	final Managed<MenuManager> menuMgr = new Managed<MenuManager>();

	/** The scene tree */
	CETree tree; // package-private

	/** The current CE model */
	private CEModel model = CEModelProvider.newCEModel(I18N.UNNAMED_PROJECT.value()); // we always have a CE model

	/**
	 * True while model is still the placeholder made at construction; the first load disposes it
	 * once and clears the flag, and dispose skips closeDocument while it is set.
	 */
	private boolean initialModel = true;
	/**
	 * Captured in setFileInput; when true the regenerator shows no dialog, derives synchronously,
	 * and a refusal does not clear auto-derive flags.
	 */
	boolean scriptOpen;

	/**
	 * Binds the shared cut/copy/paste/delete actions and undo/redo to the editor's action bars
	 * only while the tree has focus.
	 */
	private FocusListener treeFocusListener = new FocusListener() {
		@Override
		public void focusLost(FocusEvent e) {
			// Undo and redo are cleared here directly, although focusGained installs them through
			// SiteUtilities.addUndoRedo for the current model.
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.DELETE.getId(), null);
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.CUT.getId(), null);
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(), null);
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.PASTE.getId(), null);
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.UNDO.getId(), null);
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.REDO.getId(), null);
			// Without this call the menus and toolbars keep showing the handlers that were just
			// replaced.
			getEditorSite().getActionBars().updateActionBars();
		}

		/** Installs the global cut/copy/paste/delete and undo/redo handlers while the tree has focus */
		@Override
		public void focusGained(FocusEvent e) {
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.DELETE.getId(), DELETE_ACTION);
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.CUT.getId(), CUT_ACTION);
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(), COPY_ACTION);
			getEditorSite().getActionBars().setGlobalActionHandler(ActionFactory.PASTE.getId(), PASTE_ACTION);
			SiteUtilities.addUndoRedo(getEditorSite(), getModel());
			getEditorSite().getActionBars().updateActionBars();
		}
	};

	/** Used for transferring one or more elements among the editors */
	private static CEModel clipboard;
	
	/** Hierarchy clipboard used by
	 * {@link EditOperations.HierarchyPasteState} .
	 */
	private static CELayerGroup hierarchyClipboard;
	
	/** Deletes the selected elements in the 3D view and the tree */
	public static final DeleteHierarchyAction DELETE_ACTION = new DeleteHierarchyAction();

	/** Pastes the selected 3D view or tree elements */
	public static final PasteHierarchyAction PASTE_ACTION = new PasteHierarchyAction();

	/** Cuts (removes) the selected tree or 3D view elements */
	public static final CutHierarchyAction CUT_ACTION = new CutHierarchyAction(PASTE_ACTION);

	/** Copies the selected tree or 3D view elements */
	public static final CopyHierarchyAction COPY_ACTION = new CopyHierarchyAction(PASTE_ACTION);

	/**
	 * Shared by all editor instances, like the four hierarchy actions above.
	 */
	public static final SelectAllAction SELECT_ALL_ACTION = new SelectAllAction();

	// Internal constants for loading and saving perspectives
	private static final String TEMP_PERSP_ID = "temp.perspective";

	/**
	 * Built by PostDeserialize.regenerateModels and run from setFileInput; it stays null when
	 * deserializeModel returns early during workbench restore, because PostDeserialize is then not
	 * scheduled.
	 */
	private ModelRegenerator regenerator;

	/**
	 * Starts with a transient placeholder model so getModel has something before any file is
	 * loaded; the CGAUtilities registration is cleared in both branches of dispose.
	 */
	public CEModelEditor() {
		model.setTransient();
		CGAUtilities.setTmpCEEditor(this); // reset in dispose
	}

/////////////////////////////////////////////////////////////////////////
// Opening and closing files
/////////////////////////////////////////////////////////////////////////

	@Override
	protected InputStream serializeModel() throws IOException {
		// Writing goes through setContents and create, which hand the model to
		// CEModelProvider.storeDocument, so the stream-based path throws on any call.
		throw new UnsupportedOperationException();
	}

	/**
	 * Same steps as setContents, used when the file is first created.
	 */
	@Override
	protected void create(IFile file, IProgressMonitor monitor) throws CoreException, IOException {
		try {
			CEFolder.setCurrentProject(file); // establish the current project
			CEModelProvider.getDefault().storeDocument(file, getModel());
			updateContentState(file); // must be called after document is set
			WorkbenchUtilities.saveWorkbenchState();
		} catch (CETransactionException e) {
			// Transaction failures reach the base class as an IOException carrying the original as
			// its cause.
			throw new IOException(e);
		}
	}

	/** Recreates our "temp" perspective and loads it */
	private static void loadTempPerspective() {
		// Deleting the id first means loadPerspectiveOrClone cannot find an older temp perspective
		// and builds it afresh.
		WorkbenchUtilities.deletePerspective(TEMP_PERSP_ID);
		WorkbenchUtilities.loadPerspectiveOrClone(false, TEMP_PERSP_ID);
	}

	/** Loads the appropriate saved perspective or creates a new one by cloning the current perspective */
	static void loadPerspective(IResource resource) {
		// With no resource, only the view customizations below are applied; no perspective is
		// loaded or recorded.
		if (resource != null) {
			CEFolder.setCurrentProject(resource); // establish the current project
			// The scene's full workspace path in OS form is used as the perspective id; doSave and
			// doSaveAs save under the same kind of string, so a saved scene finds its layout here.
			String perspPath = resource.getFullPath().toOSString();
			WorkbenchUtilities.saveEditorsOutOfEditorArea();
			WorkbenchUtilities.loadPerspectiveOrClone(false, perspPath);
			// After the scene's stored layout is loaded, the temp perspective is recreated and
			// loaded, the same sequence doSave uses.
			loadTempPerspective();
			substituteNavigator();
			setSavedPespectiveId(perspPath);
		}
		Customizations.replaceViews();
		Customizations.hideWelcomeView();
	}

	/** Stores the editor's <code>CEModel</code> into the specified file */
	@Override
	protected void setContents(IFile file, IProgressMonitor monitor) throws CoreException, IOException {
		try {
			CEFolder.setCurrentProject(file); // establish the current project
			CEModelProvider.getDefault().storeDocument(file, getModel());
			updateContentState(file); // must be called after document is set
			WorkbenchUtilities.saveWorkbenchState();
		} catch (CETransactionException e) {
			// Transaction failures reach the base class as an IOException carrying the original as
			// its cause.
			throw new IOException(e);
		}
	}

	/**
	 * If this is 1) a brand new editor, or 2) a rename of the current input,
	 * closes the current document and opens the updated document
	 */
	@Override
	protected void setFileInput(IEditorInput input) {
		// A rename keeps the loaded model: only the provider's model-to-file mapping changes, and
		// no reload, perspective switch or regeneration happens.
		if (sameContent(input)) {
			// Handle rename by changing ICEModelProvider's lookup table
			CEModelProvider.getDefault().setFile(getModel(), ((FileEditorInput) input).getFile());
			return;
		}
		
		// Recorded before loading, so that the regenerator built during this load knows whether a
		// script running on the SWT thread opened the scene.
		scriptOpen = ScriptControl.isSWTScriptExecution();
		
		// close the current document and associated state
		if (initialModel) {
			// The placeholder was never opened through the provider, so it is disposed instead of
			// closed; the garbage collection runs before the base class loads the new file.
			model.dispose();
			initialModel = false; // so we only dispose "out-of-box" model once
			AutoDisposer.runGC();
			super.setFileInput(input); // must make this call to preserve behavior in base class
			// Shows the cause's message when the load error wraps one, otherwise the error's own
			// message; this dialog appears only on the first-load branch.
			if (hasError()) {
				MessageDialog.openInformation(WorkbenchUtilities.getActiveShell(true), I18N.INFO.value(), error.getCause() != null ? error.getCause().getMessage() : error.getMessage());
			}
		}
		else if (!isSaving()) {
			// Later loads first release the current document through the provider. While a save is
			// in progress neither branch runs, so the input is not reloaded.
			CEModelProvider.getDefault().closeDocument(model); // remove lock
			AutoDisposer.runGC(); // force garbage collection
			super.setFileInput(input); // must make this call to preserve behavior in base class
		}
		
		// The perspective and regeneration steps follow only a successful load.
		if (!hasError()) {
			loadPerspective(EditorUtilities.getResource(input));
			// regenerator is created in PostDeserialize.regenerateModels, which does not run
			// while the workbench restores.
			if (regenerator != null)
				regenerator.run();
		}	    
	}

	/**
	 * Changes to the file from elsewhere trigger nothing here; the loaded model is kept as it is.
	 */
	@Override
	protected void handleFileChange(IFile newFile) {
	}

	/** Saves the scene and its perspective, then reloads the temp perspective */
	@Override
	public void doSave(IProgressMonitor monitor) {
		// The scene is written first, then the perspective is saved under the scene's path and
		// that id recorded, then the temp perspective is recreated so work continues there.
		super.doSave(monitor);
		setSavedPespectiveId(WorkbenchUtilities.savePerspectiveAs(EditorUtilities.getIFile(this).getFullPath().toOSString()));
		loadTempPerspective();
	}

	/** Saves the scene and its perspective under the specified file, then reloads the temp perspective */
	@Override
	public void doSaveAs(IFile file) {
		// Same order as doSave, but the perspective is keyed by the new file's path.
		super.doSaveAs(file);
		setSavedPespectiveId(WorkbenchUtilities.savePerspectiveAs(file.getFullPath().toOSString()));
		loadTempPerspective();
	}

	/**
	 * Deserialize the CE model
	 * @param file Where to load the CEModel from
	 */
	public void deserializeModel(IFile file, IProgressMonitor monitor) throws IOException {
		// Three units: two for reading the document and one for PostDeserialize.
		SubMonitor progress = SubMonitor.convert(monitor, I18N.LOADING_file_getName_.value(file.getName()), 3);
		CEFolder.setCurrentProject(file); // establish the current project

		// During workbench restore only an empty document is taken and no current model is set;
		// PostDeserialize and the regenerator are skipped.
		if (WorkbenchUtilities.isRestoring()) {
			model = CEModelProvider.getDefault().getEmptyDocument(file);
			CEModelProvider.getDefault().setCurrentModel(null);
			return;
		}

		// Cleared either in the catch block below or at the end of PostDeserialize.runGuarded.
		setIsLoading(true);
		try {
			// close the initial model
			if (initialModel) {
				model.dispose();
				initialModel = false;
				AutoDisposer.runGC(); // force garbage collection
			}
			
			// Reading the document takes two of the three progress units.
			this.model = CEModelProvider.getDefault().getDocument(file, progress.newChild(2));
			CEModelProvider.getDefault().setCurrentModel(model);
		} catch (Exception e) {
			// With model null, getModel returns null and dispose takes its error-only branch.
			model = null;
			CEModelProvider.getDefault().setCurrentModel(null);
			setIsLoading(false);
			throw new IOException(e);
		}

		// The monitor is passed through a field because one PostDeserialize instance is reused; it
		// is scheduled with Exec.SYNC on the SWT domain because it touches widgets.
		postDeserialize.monitor = progress.newChild(1);
		ExecDomain.SWT.schedule(postDeserialize, Exec.SYNC);
		monitor.done();
	}

	/**
	 * One runnable per editor; createPartControl adds the tree widget as its guard.
	 */
	private PostDeserialize postDeserialize = new PostDeserialize();
	/**
	 * Runs on the SWT thread after a model is read: wires the model to the editor and tree, then
	 * prepares regeneration.
	 */
	class PostDeserialize extends GuardedRunnable {
		IProgressMonitor monitor;
		@Override
		public void runGuarded() {
			// One unit for legacyModelLayers; whatever remains is zeroed at the end.
			SubMonitor progress = SubMonitor.convert(monitor, 2);

			getModel().getSelectionProvider().clearSelection();
			getModel().addModelListener(CEModelEditor.this);
			// The tree exists only if createPartControl has already run; otherwise
			// createPartControl makes the same registrations when it builds the tree.
			if (tree != null) {
				getModel().getSelectionProvider().addSelectionChangedListener(tree);
				getModel().getSelectionProvider().addSelectionChangedListener(DELETE_ACTION);
				getModel().getSelectionProvider().addSelectionChangedListener(CUT_ACTION);
				getModel().getSelectionProvider().addSelectionChangedListener(COPY_ACTION);
				// Subscribes to the same four change kinds as createPartControl does.
				getModel().getChangeCore().insert(CEModelEditor.this, EnumSet.of(ChangeCore.Change.ADDED, ChangeCore.Change.PROPERTY_CHANGED, ChangeCore.Change.TRANSFORMED, ChangeCore.Change.PRE_DELETE));
				CEModelEditor.this.getSite().setSelectionProvider(getModel().getSelectionProvider());
				setTreeInputAndExpand();
			}
			// Caches are cleared after the wiring and before the loading flag drops.
			getModel().clearObjectCaches();
			getModel().clearLayerCaches();
			setIsLoading(false);

			legacyModelLayers(progress.newChild(1));			
			
			// (Re)generate the dependent/derived data
			regenerateModels();
			progress.setWorkRemaining(0);
		}

		private void legacyModelLayers(SubMonitor progress) {
			// Null means the model has no legacy model layers to convert.
			List<CEModelLayer> modelLayers = getModel().getAndClearRegenerateLayers();
			if (modelLayers == null)
				return;

			progress.setWorkRemaining(modelLayers.size());
			
			for (CEModelLayer layer : modelLayers) {
				// Each listed layer keeps its source object ids under "srcUUIDS" in model data
				// keyed by CEModelLayer and the layer's UUID string; every source is flagged for
				// auto-derivation before regenerateModels runs.
				UUID[] srcUUIDS = (UUID[]) getModel().getData(CEModelLayer.class, layer.getUUIDString()).get("srcUUIDS");
				// Mark the source objects for automatic derivation
				for (UUID obj : srcUUIDS) {
					ICELayerObject o2 = getModel().findObject(obj);
					getModel().getAttributeMap().putNoUpdate(o2, "/ce/rule/autoDerive", true);
				}
				SWTUtilities.workedAndRedraw(progress, 1);
			}
		}

		private void regenerateModels() {
			// The regenerator gets the current layers and attribute map; init collects derivables
			// now, and setFileInput runs it later.
			regenerator = new ModelRegenerator(CEModelEditor.this, getModel().getLayers(), getModel().getAttributeMap());
			regenerator.init();
			
			// A CEModelUI is created only if the model does not have one yet.
			if(getModel().getUI()==null) {
				new CEModelUI(getModel(), false);
			} 
		}
	}

	/** Creates the variant selector, the scene tree and its context menu */
	@Override
	public void createPartControl(Composite parent) {
		// When loading failed, tree stays null; setFocus checks hasError for that reason.
		super.createPartControl(parent);

		// Nothing to show if loading failed
		if (hasError()) {
			return;
		}

		final CEModel model = getModel();

		// Construct dummy non-functional objects for the CETree construction
		CEGraphNode node = new CEGraphNode(model, new float[3]) {
			boolean disposed;
			@Override public void dispose() {disposed = true; super.dispose();}
			public boolean isDisposed() {return disposed;}
			public IDerivable[] getDerivables(boolean lookup) {return null;}
			public void setDerivables(IDerivable[] derivables) {}
			public void handleLegacyAttributes() {}
			@Override public CEGraphNode copy() {return null;}
		};
		CEGraphEdge edge = new CEGraphEdge<CEGraphNode>(model, node, node) {
			boolean disposed;
			@Override public void dispose() {disposed = true; super.dispose();}
			public boolean isDisposed() {return disposed;}
			public int getFaceCount() {return 0;}
			public IDerivable[] getDerivables(boolean light) {return null;}
			public void setDerivables(IDerivable[] derivables) {}
			public void handleLegacyAttributes() {}
			@Override public CEGraphEdge<CEGraphNode> copy() {return null;}
		};
		// Empty geometry arrays with one material slot; getName falls back to the label.
		CEGeometry geometry = new CEGeometry(model, "", new float[1][0], new int[1][0], new int[2][0], new CEGeometry.Material[1], null) {
			@Override public IDerivable[] getDerivables(boolean light) {return null;}
			public final boolean allFacesAreConvex() {return false;}
			public String getName() {return getLabel();}
		};
		Derivable derivable = new Derivable(0, geometry);

		// Variant selector placed above the tree
		final GridLayout gridLayout = new GridLayout();
		// No horizontal margin, so the selector and tree span the full width; the selector fills
		// horizontally only.
		gridLayout.marginWidth = 0;
		parent.setLayout(gridLayout);
		// The editor is passed as the IPartWithVariantSelector, so the selector reads and sets the
		// active variant through getSelectedVariant and setSelectedVariant.
		VariantSelector vs = new VariantSelector(parent, model.getVariants(), this);
		GridData vsLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
		vs.getControl().setLayoutData(vsLayoutData);

		SWTUtilities.createColoredSeparator(parent, SWT.HORIZONTAL, 1);
		
		// Create tree view and set its label, content and input data
		tree = new CETree(parent, model, edge, geometry, derivable);
		postDeserialize.addGuard(tree.getTree()); // guard post-deserialization against a disposed tree
		// The tree is registered with the adapters of the active-variant and default-visibility
		// fields so changes to either reach it.
		model.getVariants().getFieldInfo("ACTIVE_VARIANT_NAMES_INDEX").getAdapter().register(tree);
		model.getVariants().getFieldInfo("DEFAULT_OBJECTS_VISIBLE").getAdapter().register(tree);
		tree.setContentProvider(new CETreeContentProvider());
		// Tree selections are converted to a lead selection and handed to the model's selector as
		// a set, then focus is given back to the tree.
		tree.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override public void selectionChanged(SelectionChangedEvent e) {
				if (getModel() != null) {
					LeadStructuredSelection sel = SelectionUtilities.toLeadStructuredSelection(e.getSelection(), IC3DBasisProvider.class);
					HashSet<Object> set = new HashSet<Object>(sel.toList());
					getModel().getUI().getSelector().setModelSelection(set);
				}
				// Queued with asyncExec so the focus request runs after the selection event has
				// been handled.
				Display.getCurrent().asyncExec(new Runnable() {
					@Override
					public void run() {
						tree.getTree().setFocus();	
					}
				});
				
			}
		});

		// Gives the tree the global edit handlers while it has focus.
		tree.getTree().addFocusListener(treeFocusListener);
		
		// Model selection changes reach the tree and the delete, cut and copy actions, which
		// therefore follow the model's selection.
		model.getSelectionProvider().addSelectionChangedListener(tree);
		model.getSelectionProvider().addSelectionChangedListener(DELETE_ACTION);
		model.getSelectionProvider().addSelectionChangedListener(CUT_ACTION);
		model.getSelectionProvider().addSelectionChangedListener(COPY_ACTION);

		setTreeInputAndExpand();

		// Construct and register context menu for the tree
		menuMgr.set(new MenuManager(null, RMB_MENU_KEY));
		menuMgr.get().add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		menuMgr.get().add(new Separator());

		WorkbenchUtilities.removeMenuMgrItems(menuMgr.get(), WorkbenchUtilities.TEAM_MENU_IDS);
		Menu menu = menuMgr.get().createContextMenu(parent);
		tree.getTree().setMenu(menu);
		// Registered against the model's selection provider, so contributed actions see the model
		// selection, not the tree's own viewer selection.
		getSite().registerContextMenu(menuMgr.get().getId(), menuMgr.get(), model.getSelectionProvider());
		// Other parts that listen to this site receive the model's selection.
		this.getSite().setSelectionProvider(model.getSelectionProvider());

		// With the listener added, data store and preference changes mark the editor dirty; the
		// ChangeCore subscription routes changes to addChange and commitChanges.
		model.addModelListener(this);
		model.getChangeCore().insert(this, EnumSet.of(ChangeCore.Change.ADDED, ChangeCore.Change.PROPERTY_CHANGED, ChangeCore.Change.TRANSFORMED, ChangeCore.Change.PRE_DELETE));
	}

	/** Sets the contents of the <code>CETree</code> and expands graph layers and expanded groups */
	void setTreeInputAndExpand() {		
		// Every graph layer is expanded, but groups only when their expanded flag is set; for
		// example two graph layers and one expanded group give three elements. An empty list
		// leaves the expansion state unchanged.
		tree.setInput(model);
		List<CELayer> area = new ArrayList<CELayer>();
		for (CELayer lyr : model.getLayers()) // only graph layers
			if (lyr instanceof CEGraphLayer) {
				area.add(lyr);
			}

		List<CELayerGroup> igroups = new ArrayList<CELayerGroup>();
		for (CELayerGroup group : CEModel.getCEModelTreeAdapter(model).getGroups()) {
			if (group.isExpanded()) {
				igroups.add(group);
			}
		}
		
		List<Object> elements = new ArrayList<Object>();
		elements.addAll(area); // expand all graph layers
		elements.addAll(igroups); // expand only expanded groups
		if (!elements.isEmpty()) {
			tree.setExpandedElements(elements.toArray());
		}
	}

	/** Cleans up the listeners, selection provider, model, etc. */
	@Override
	public void dispose() {
		// Null after a failed load or an earlier dispose; after a failed load only the
		// editor-level state is released.
		if (model == null) {
			// model is null after a failed load or an earlier dispose; after a failed load only
			// the editor-level state is released, and a second call returns.
			if (hasError()) {
				SiteUtilities.removeUndoRedo(getEditorSite());
				CGAUtilities.setTmpCEEditor(null); // set in ctor
				menuMgr.disposeManaged();
				super.dispose();
			}
			return;
		}

		try {
			// The focus listener is removed only from a live widget; the tree field is nulled so
			// later calls see no tree.
			if (tree != null) {
				getModel().getSelectionProvider().removeSelectionChangedListener(tree);
				if (!tree.getTree().isDisposed()) {
					tree.getTree().removeFocusListener(treeFocusListener);
				}
				tree.dispose();
				tree = null;
			}
			// The edit object, edit mode and active tool are reset before the model is released.
			getModel().getSelectionProvider().resetEditObjectAndMode();
			getModel().getUI().getToolDispatcher().setTool(null);

			CEModelProvider.getDefault().setCurrentModel(null);

			getModel().getSelectionProvider().clearSelection();
			getModel().removeModelListener(this);
			getModel().getChangeCore().remove(this);
			getModel().getSelectionProvider().removeSelectionChangedListener(DELETE_ACTION);
			getModel().getSelectionProvider().removeSelectionChangedListener(CUT_ACTION);
			getModel().getSelectionProvider().removeSelectionChangedListener(COPY_ACTION);
			SiteUtilities.removeUndoRedo(getEditorSite());
			CGAUtilities.setTmpCEEditor(null); // set in ctor
			menuMgr.disposeManaged();
			
			// Only a document actually loaded through the provider holds a lock; the placeholder
			// and failed loads have none.
			if (!initialModel && !hasError()) {
				CEModelProvider.getDefault().closeDocument(getModel()); // remove lock
			}
	
			// dispose the clipboard
			clearClipboard();
			// From here getModel returns null, and a second dispose call returns early.
			model = null;
			
			// An open light/panorama dialog has its layers detached before it is closed.
			if (LightPanoramaCommand.getDialog() != null) {
				LightPanoramaCommand.getDialog().setLightLayer(null);
				LightPanoramaCommand.getDialog().setPanoramaLayer(null);
				LightPanoramaCommand.getDialog().close();
			}
			super.dispose();
		} catch (Throwable e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Whatever name the base class passes, the part is always titled with the localized scene
	 * label.
	 */
	@Override
	protected void setPartName(String partName) {
		super.setPartName(I18N.SCENE.value());
	}

/////////////////////////////////////////////////////////////////////////
// Miscellaneous methods
/////////////////////////////////////////////////////////////////////////

	public static String getSavedPespectiveId() {
		// Reads the value stored under PS_PERSPECTIVE in the plug-in's preference store.
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		return store.getString(PS_PERSPECTIVE);
	}

	public static void setSavedPespectiveId(String pspc) {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue(PS_PERSPECTIVE, pspc);
	}

	@Override
	public void setFocus() {
		// After a failed load tree is null, so focus is not passed on.
		if (hasError()) {
			return;
		}
		tree.setFocus();
	}

	@Override
	public CEModel getModel() {		
		// Null when loading failed, after dispose, or when the model was disposed elsewhere;
		// callers must check.
		return model != null && !model.isDisposed() ? model : null;
	}

/////////////////////////////////////////////////////////////////////////
// Implementation of ICEModelListener and ISharedSelectionPart
/////////////////////////////////////////////////////////////////////////

	@Override
	public void dataStoreChanged(CEModel model, Object value) {
		// Both listener callbacks mark the scene dirty without inspecting the change.
		setDirty(true);
	}

	@Override
	public void preferencesChanged(CEModel model, Object value) {
		setDirty(true);
	}

	/**
	 * Relocation does not affect the editor.
	 */
	@Override
	public void modelRelocated(double deltaX, double deltaY, double deltaZ) {}
	
	@Override
	public String getSharedSelectionKey() {
		return "com.talmetra.cityengine.editors.editor.cEModel";
	}

/////////////////////////////////////////////////////////////////////////
// Implementation of ISaveablePart2
/////////////////////////////////////////////////////////////////////////

	@Override
	public int promptToSaveOnClose() {
		// The prompt names the scene by its resource name.
		return FileSaveDialogs.promptForSave(getSite().getShell(), true, I18N.SAVE_SCENE.value(), EditorUtilities.getResource(this).getName());
	}

/////////////////////////////////////////////////////////////////////////
// Editor lookup
/////////////////////////////////////////////////////////////////////////

	/**
	 * Get the <code>CEModelEditor</code> for the active workbench part
	 * @return <code>CEModelEditor</code>
	 */
	public static CEModelEditor getCurrentCEEditor() {
		// Same as getCurrentCEEditor(true); the result is cast, so the active editor must be a
		// CEModelEditor.
		return getCurrentCEEditor(true);
	}

	/**
	 * Get the <code>CEModelEditor</code> for the active workbench part
	 * @return <code>CEModelEditor</code>
	 */
	public static CEModelEditor getCurrentCEEditor(boolean safe) {
		return (CEModelEditor) CGAUtilities.getActiveCEEditor(safe);
	}

	/** Does nothing */
	@Override
	public void showEditorInput(IEditorInput input) {
	}

/////////////////////////////////////////////////////////////////////////
// Cut, copy and paste
/////////////////////////////////////////////////////////////////////////

	private static CEModel getClipboard() {
		// Created lazily; clearClipboard disposes it and the next call makes an empty one.
		if (clipboard == null)
			clipboard = CEModelProvider.newCEModel(I18N.CLIPBOARD.value());
		return clipboard;
	}
	/**
	 * Though the field is static, a new group is created with the calling editor's model.
	 */
	private CELayerGroup getHierarchyClipboard() {
		if (hierarchyClipboard == null)
			hierarchyClipboard = new CELayerGroup(model, "clipboard");
		return hierarchyClipboard;
	}

	/**
	 * Disposes and drops the model so the next getClipboard call starts empty.
	 */
	private static void clearClipboard() {
		if (clipboard != null) {
			clipboard.dispose();
			clipboard = null;
		}
	}

	/**
	 * Only the reference is dropped; the group is not disposed.
	 */
	private static void clearHierarchyClipboard() {
		if (hierarchyClipboard != null) {
			hierarchyClipboard = null;
		}
	}
	
	/** Removes the selected elements in the active part and copies them to a temporary local <code>CEModel</code> */
	public void cutSelection(IWorkbenchPart activePart) {
		// Copy must run before delete, since deleting first would leave nothing selected to copy.
		copyHierarchySelection(activePart);
		deletePartElements(activePart);
	}

	/** Copies the selected elements in the active part to a temporary local <code>CEModel</code> */
	public void copyHierarchySelection(IWorkbenchPart part) {
		// Both clipboards are reset, then the model origin is copied from the "modelOrigin" store,
		// then objects and layers from the model's expanded selection are copied into the scene
		// clipboard.
		clearClipboard();
		clearHierarchyClipboard();

		getClipboard().getOrigin().loadFromStore(getModel(), "modelOrigin");
		// The returned map links each source layer to its copy, so the hierarchy copy below reuses
		// those layers.
		Map<CELayer, CELayer> layerCopies = CEModelUtilities.copyObjectsAndLayers(getClipboard(), null, true, expandSelectionForCutAndCopy());
		
		// Get the part's current selection
		Set<Object> selected = SelectionUtilities.elements(part.getSite().getSelectionProvider().getSelection());
		copyHierarchyObjects(selected, layerCopies);
	}

	private void copyHierarchyObjects(Set<Object> selected, Map<CELayer, CELayer> layerCopies) {
		// Resolve the selection into groups and layers and copy their hierarchies
		Object[] sl = expandSubstitutedObjects(selected);
		Set<Object> added = new IdentityHashSet<Object>();
		for (Object element : sl) {
			
            if (element instanceof CELayerGroup)
                added.add(element);
            else if (element instanceof CELayer)
                added.add(element);
            else if (element instanceof IAttributeObject) {
            	CELayer layer = CEModelUtilities.getCELayerFor((IAttributeObject) element);
            	added.add(layer);
            }	
		}

		// Each collected group or layer is copied under the hierarchy clipboard group.
		for (Object selected2 : added)
            copyHierarchyObject(selected2, getHierarchyClipboard(), layerCopies);
	}

    /**
     * 
     * @param layerOrGroup a layer or a layer group
     * @param dest the destination hierarchy
     * @param layerCopies a map between old and new layers
     */
    private void copyHierarchyObject(Object layerOrGroup, CELayerGroup dest, Map<CELayer, CELayer> layerCopies) {
        // recursive copy: group objects are allocated when copying child elements
        if (layerOrGroup instanceof CELayerGroup) {
            // Groups are rebuilt with their label, visibility and model. Layers are taken from
            // layerCopies instead of being copied again.
            CELayerGroup newLCEG = new CELayerGroup(model, ((CELayerGroup) layerOrGroup).getLabel());
            // The group copy keeps label, visibility and model, and its children are copied
            // recursively into it.
            newLCEG.setVisible(((CELayerGroup) layerOrGroup).isVisible());
            newLCEG.setModel(((CELayerGroup) layerOrGroup).getModel());
            dest.addChild(newLCEG);
            for (Object child : ((CELayerGroup) layerOrGroup).getChildren(null))
                copyHierarchyObject(child, newLCEG, layerCopies);
        } 
        else {
            // Non-group entries are layers; their copy comes from the map built by
            // copyObjectsAndLayers.
            assert layerOrGroup instanceof CELayer;
            CELayer copy = layerCopies.get(layerOrGroup);
            dest.addChild(copy);
        }
    }
    
	/** Replaces instances of <code>ISubstitutable</code> with
	 * their substituted objects, as returned by 
	 *  {@link ISubstitutable#getSubstitutedObjects(List)}.
	 * Assumes <b>oldSelection</b> does not contain nulls.
	 */
	private static Object[] expandSubstitutedObjects(Set<Object> oldSelection) {
		// Initial capacity of twice the input size, since substitutions can add several objects
		// per element.
		List<Object> newSelection = new ArrayList<Object>(oldSelection.size()*2);
		for (Object element : oldSelection)
			if (element instanceof ISubstitutable) {
				((ISubstitutable) element).getSubstitutedObjects(newSelection); // child-wise substitution
			} else {
				newSelection.add(element);
			}
		return newSelection.toArray();
	}

	/** Replaces instances of <code>ISubstitutable</code> in the model selection with
	 * their substituted objects, as returned by 
	 * {@link ISubstitutable#getSubstitutedObjects(List)}.
	 */
	private Object[] expandSelectionForCutAndCopy() {
		// Uses the model's selected objects, not a part's selection.
		return expandSubstitutedObjects(getModel().getSelectionProvider().getSelectedObjectsSet());
	}

	/** Pastes the hierarchy clipboard into the selection of the active part */
	public void pasteHierarchyClipboard(IWorkbenchPart activePart) {
		IWorkbenchPart part = WorkbenchUtilities.getActivePart();
		// Returns without pasting when no part is active or no model is loaded.
		if (part == null) // active Part could be closed or deactivated
			return;

		if (getModel() == null)
			return;// no active model

		// The paste target is the single group in the part's selection, or null when there are
		// none or several.
		Object[] targets = SelectionUtilities.elements(part.getSite().getSelectionProvider().getSelection()).toArray();
		CELayerGroup targetGroup = findSingleLayerGroup(targets);
		
		// The variant comes from the part only when it offers a variant selector; otherwise it
		// stays null.
		CEVariant selectedVariant = null;
		if (part instanceof IPartWithVariantSelector) {
			selectedVariant = ((IPartWithVariantSelector) part).getSelectedVariant();
		}
		
		EditOperations.paste(OperationManager.OP.COMMIT, getModel(), 
				new EditOperations.HierarchyPasteState(getModel(), tree.getTreeAdapter(), targets, targetGroup, getHierarchyClipboard(), selectedVariant));

		// After the paste operation the tree adapter's data is updated and commitChanges refreshes
		// the tree and marks the scene dirty.
		tree.getTreeAdapter().updateCEModelData();
		addChange(ChangeCore.Change.ADDED, null, null, null);
		commitChanges();
	}
	
	/** Returns the sole group among <code>targets</code> unless not exactly one is present */
	private static CELayerGroup findSingleLayerGroup(Object[] targets) {
		// Examples: [layerA, groupG] gives groupG; [groupG1, groupG2] gives null; an empty array
		// gives null.
		CELayerGroup group = null;
		for (Object target : targets)
			if (target instanceof CELayerGroup) {
				if (group != null)
					return null; // multiple groups present
				group = (CELayerGroup) target;
			}
		return group;
	}

	/** Returns true if the clipboard contains layers */
	public static boolean hasClipboardData() {
		// Checks the scene clipboard, not the hierarchy clipboard; calling it creates an empty
		// clipboard if none exists.
		return !getClipboard().getLayers().isEmpty();
	}

	@Override
	public Iterator<Object> scriptObjectIterator() {
		// Collects layers, their objects, the derivables of derivable sources, and the derivation
		// contexts of those derivables and of objects that are derivables themselves; the identity
		// set holds each object once.
		Set<Object> objects = new IdentityHashSet<Object>();
		for (CELayer layer : getModel().getLayers()) {
			objects.add(layer);
			for (ICELayerObject layerObject : layer.getLayerObjects()) {
				objects.add(layerObject);
				if (layerObject instanceof IDerivableSource) {
					// Null derivables mean the source has none and is skipped.
					if (((IDerivableSource) layerObject).getDerivables(false) != null) {
						for (IDerivable derivable : ((IDerivableSource) layerObject).getDerivables(false)) {
							objects.add(derivable);
							if (derivable.getDerivationContext() != null)
								objects.add(derivable.getDerivationContext());						
						}
					}				
				}
				if (layerObject instanceof IDerivable && ((IDerivable) layerObject).getDerivationContext() != null) {
					objects.add(((IDerivable) layerObject).getDerivationContext());	
				}
			}
		}
		return objects.iterator();
	}

	/** Returns a name (without file extension) for the current CE project, or null */
	public static String getProjectBaseName() {
		if (getCurrentCEEditor() == null) {
			return null;
		}
		// Strips the extension from the active scene's resource name, so "city.cej" gives "city".
		return TextUtilities.stripFileExtension(EditorUtilities.getResource(getCurrentCEEditor()).getName());
	}

	/** Replaces the Eclipse resource navigator with the Procedural Navigator */
	public static void substituteNavigator() {
		// Hides every open resource navigator view and opens the procedural navigator only if at
		// least one was hidden; failures to open it are ignored so perspective loading goes on.
		IViewReference[] nav = WorkbenchUtilities.getViews("org.eclipse.ui.views.ResourceNavigator"); // IPageLayout.ID_RES_NAV, gone from the platform
		boolean createNew = false;
		for (IViewReference ref : nav) {
			ref.getPage().hideView(ref);
			createNew = true;
		}
		if (createNew)
			try {
				WorkbenchUtilities.getActivePage().showView("com.talmetra.ceui.navigator");
			} catch (Throwable e) {
			}
	}
	
	@Override public String[] getFileExtensions() {
		return EXTENSIONS;
	}

	/**
	 * Accepts every change and records nothing; commitChanges does the tree refresh.
	 */
	@Override
	public boolean addChange(ChangeCore.Change change, CEModel unit, Object callingObject, Collection<?> checkObjects) {
		return true;
	}

	/** Refreshes the tree and marks the editor dirty */
	@Override
	public void commitChanges() {
		// During an interactive update neither the refresh nor the dirty flag is applied here.
		if (model != null && model.getUI() != null && model.getUI().isInteractiveUpdateInProgress()) {
			return; // will do update when done interacting
		}
		
		if (model != null) // model may have been disposed when this is called
			tree.refresh();
		
		setDirty(true);
		tree.getTree().redraw();
	}

/////////////////////////////////////////////////////////////////////////
// Getters for the scene root element
/////////////////////////////////////////////////////////////////////////

	@Override
	public Object[] getChildren(Object element) {
		// The root's children are always the model's layers, whatever element is passed.
		return getModel().getLayers().toArray();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object element) {
		return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/CE-file-CEJ.svg");
	}

	/**
	 * The label is the editor input's resource name, and toString returns it as well.
	 */
	@Override public String getLabel(Object element) {return  EditorUtilities.getResource(getEditorInput()).getName();}

	@Override public Object getParent(Object element) { return null; }

	@Override
	public String toString() {
		return getLabel(null);
	}
	
	@Override
	public void gotoMarker(IMarker marker) {
		// The marker's "uuid" and "subObjId" attributes, the latter defaulting to -1, identify the
		// object; if it is found it becomes the lead selection and every 3D view frames it.
		final UUID uuid = UUIDGen.createUUIDfromChars(marker.getAttribute("uuid", "\0\0\0\0\0\0\0\0"));
		final int subObjectID = marker.getAttribute("subObjId", -1);
		
		final IAttributeObject target = getModel().findObject(uuid, subObjectID);
		
		if (target != null) {
			getModel().getSelectionProvider().setSelection(new LeadStructuredSelection(
					Collections.singleton((Object) target), target));
			for (CE3DView view : (CE3DView[]) WorkbenchUtilities.getViews(CE3DView.class, false))
				view.getOnscreen().getRenderModeActions().getFrameActions().frameSelection();
		}
	}
	
	@Override
	public IEditorInput getEditorInput() {
		// Index 0 is getStackTrace and index 1 this method, so index 2 is the method that called
		// getEditorInput.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[2];
		// That caller receives an input that does not exist and has an empty name; every other
		// caller gets the real input.
		if (returnDummyInput(ste))
			return new IEditorInput() {
				@Override public boolean exists() {return false;}
				@Override public ImageDescriptor getImageDescriptor() {return null;}
				@Override public String getName() {return "";}
				@Override public IPersistableElement getPersistable() {return null;}
				@Override public String getToolTipText() {return null;}
				@Override public <T> T getAdapter(Class<T> adapter) {return null;}
			};
		return super.getEditorInput();
	}

	/** Returns true when called from the debug launch save-scope handler */
	private static boolean returnDummyInput(StackTraceElement ste) {
		// Matches on both the caller's class name and method name.
		if ("org.eclipse.debug.internal.ui.launchConfigurations.SaveScopeResourcesHandler".equals(ste.getClassName())
				&& "getScopedDirtyResources".equals(ste.getMethodName()))
			return true;
		return false;
	}
	
	/** Starts editing the currently selected item in the tree */
	public void editEntry() {
		// Only the first selected item is edited; nothing happens with no selection.
		if (tree.getTree().getSelection().length > 0)
			tree.editItemLabel(tree.getEditor(), tree.getTree().getSelection()[0].getData());
	}

	/** Starts editing a specified item in the tree */
	public void editEntry(Object modelSelectedObject) {
		// Queued to the UI thread; each top-level item is searched with findItem. A found item is
		// revealed, but the object is selected and its label edit started either way.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				TreeItem found = null;
				for (TreeItem item : tree.getTree().getItems()) {
					found = tree.findItem(item, modelSelectedObject);
					if (found != null) {
						break;
					}
				}
				if (found != null) {
					tree.getTree().showItem(found);		
				}
				getModel().getSelectionProvider().setSelection(new LeadStructuredSelection(Collections.singleton(modelSelectedObject)));
				tree.editItemLabel(tree.getEditor(), modelSelectedObject);		
			}
		});
	}

	public CETree getTree() {
		return tree;
	}
	/** Recursively deletes groups and child CE elements in the active part */
	private void deletePartElements(IWorkbenchPart activePart) {
		// Does nothing without an active part or a loaded model.
		if (activePart == null)
			return; // no active part

		final CEModel model = getModel();
		if (model == null)
			return;// no active model
	
		Object[] targets = SelectionUtilities.elements(activePart.getSite().getSelectionProvider().getSelection()).toArray();
		
		// A UIDerivationContext wrapping a CEStaticModel is replaced by the static model itself
		for(int i = 0; i < targets.length; i++) {
			if(targets[i] instanceof UIDerivationContext) {
				if(((UIDerivationContext)targets[i]).getDerivable() instanceof CEStaticModel) {
					targets[i] = ((UIDerivationContext)targets[i]).getDerivable();
				}
			}
		}
		
		// Skip locked objects
		CEModelTreeAdapter adapter = CEModel.getCEModelTreeAdapter(model);
		List<Object> targetList = new ArrayList<Object>();
		// Locked targets are dropped before the delete operation; groups are then removed from the
		// tree adapter in a second pass, again skipping locked ones.
		for (int i = 0; i < targets.length; i++) 
			if (adapter.isLockedObject(targets[i]) == false)
				targetList.add(targets[i]);

		// First delete all selected objects
		if (targetList.size() > 0)
			EditOperations.deleteSceneSelection(OperationManager.OP.COMMIT, model, activePart, new EditOperations.DeleteSceneElementState(model, targetList.toArray()));
		
		// Then remove the selected groups
		for (int k = 0; k < targets.length; k++) 
			if (adapter.isLockedObject(targets[k]) == false)
				if (targets[k] instanceof CELayerGroup)
					adapter.removeElement(targets[k]);
		
		// Applies the group removals before the editor refreshes.
		adapter.commitChanges();

		// Only an editor part gets the refresh and dirty marking here.
		if (activePart instanceof CEModelEditor) {
			((CEModelEditor) activePart).addChange(ChangeCore.Change.ADDED, null, null, null);
			((CEModelEditor) activePart).commitChanges();
		}					
	}
	
	public void doSaveAs() {
		// The dialog starts at the workspace root with the current file and the scene extension; a
		// null result means the user cancelled.
		WorkspaceFileDialog dialog = new WorkspaceFileDialog(getSite().getShell(),
				SWT.SAVE, I18N.SAVE_AS_.value(), WorkspaceResources.getWorkspaceRoot(),
				EditorUtilities.getIFile(this), getFileExtensions());
		dialog.open();
		IPath newFilePath = dialog.getResult();
		if (newFilePath == null)
			return; // "CANCEL" was selected
		IFile sourceFile = ResourcesPlugin.getWorkspace().getRoot().getFile(newFilePath);
		// The scene is saved only when the prompt returns 0; any other answer leaves the file
		// unchanged.
		int overwrite = FileSaveDialogs.promptForOverwrite(getSite().getShell(), WorkspaceResources.toFile(sourceFile), I18N.SAVE_AS_.value());

		if (overwrite == 0)
			doSaveAs(sourceFile);
	}

	/**
	 * One saveable that delegates saving and dirty state to whichever editor is current at call
	 * time; equals always returns false and hashCode returns 0.
	 */
	public static Saveable[] buildSaveables() {
		Saveable s = new Saveable() {
			@Override public String getName() {return null;}
			@Override public String getToolTipText() {return null;}
			@Override public ImageDescriptor getImageDescriptor() {return null;}
			@Override public void doSave(IProgressMonitor monitor) throws CoreException {
				getCurrentCEEditor().doSave(monitor);
				// Refresh the navigator after saving
				Navigator n = Navigator.findNavigator();
				if (n != null)
					n.refresh();
			}
			@Override public boolean isDirty() {return getCurrentCEEditor().isDirty();}
			@Override public boolean equals(Object o) {return false;}
			@Override public int hashCode() {return 0;}
		};
		return new Saveable[] { s };
	}

	@Override
	public CEVariant getSelectedVariant() {
		// Delegates to the model's variants, as setSelectedVariant does.
		return getModel().getVariants().getActiveVariant();
	}

	@Override
	public void setSelectedVariant(CEVariant variant) {
		getModel().getVariants().setActiveVariant(variant);
	}

	@Override
	public void save(CEModel model) {
	}
	
	/**
	 * Holds the derivables found in the loaded layers; each run derives the static models, then
	 * decides from the stored choice or a dialog whether to regenerate the rest.
	 */
	static class ModelRegenerator implements Runnable {
		
		/**
		 * derivables holds UI derivables flagged to derive automatically; staticModels holds every
		 * derivable that is not a UI derivable.
		 */
		private ArrayList<IUIDerivable> derivables = new ArrayList<IUIDerivable>();
		private ArrayList<IDerivable> staticModels = new ArrayList<IDerivable>();
		private CEObjectAttributeMap attributeMap;
		private CEModelEditor editor;
		private Collection<CELayer> layers;
		
		public ModelRegenerator(CEModelEditor ed, Collection<CELayer> layers, CEObjectAttributeMap attributeMap) {
			this.editor = ed;
			this.attributeMap = attributeMap;
			this.layers = layers;
		}

		@Override
		public void run() {
			// Static models are derived asynchronously without asking.
			if (!staticModels.isEmpty())
				CGAUtilities.deriveMultiple(Exec.ASYNC, staticModels.toArray(new IDerivable[staticModels.size()]));
			if (derivables.isEmpty() || editor.getModel() == null)
				return;
			// While the workbench restores or the model has no UI, run retries itself 500 ms
			// later.
			if (WorkbenchUtilities.isRestoring() || (editor.getModel().getUI() == null)) {
				Display.getDefault().timerExec(500, this);
				return;
			}
			
			// The stored choice lives in the model's "_MODEL_" store; the system property
			// "askAlways" discards it.
			String reGen = editor.getModel().getStore("_MODEL_").getString(REGENERATE);
			
			if (System.getProperty("askAlways") != null)
				reGen = null;
			
			// Numbers are parsed; other text fails to parse and sel stays -1. Examples: "256"
			// regenerates, "0" does not, "always" regenerates, and "prompt", empty or null open
			// the dialog unless a script opened the scene.
			int sel = -1;
			try {
				if (reGen != null)
					sel = Integer.parseInt(reGen);
			} catch (Throwable t) {
			}
			boolean regen = false;
			if (sel >= 0) {
				regen = (sel == 256);
			} else if ("always".equals(reGen)) {
				regen = true;
			} else if (!editor.scriptOpen && ("prompt".equals(reGen) || reGen == null
						|| reGen.length() == 0)) {
				// The dialog does not block, so run returns at once and the answer is handled in
				// buttonPressed.
				MessageDialogWithToggle dialog = new MessageDialogWithToggle(
					WorkbenchUtilities.getActiveShell(true),
					I18N.REGENERATE_SAVED_MODELS.value(),
					null,
					I18N.THE_SCENE_EditorUtilities_getIFile_editor_getName_CONTAINS_derivables_size_GENERATED_MODELS_WOULD_YOU_LIKE_TO_RE_GENERATE_THESE_MODELS.value(EditorUtilities.getIFile(editor).getName(), derivables.size()),
					MessageDialog.QUESTION, new String[] { I18N.YES.value(), I18N.NO.value() }, 0, null, false) {		
					
					@Override
					protected void buttonPressed(int buttonId) {
						// The pressed button's id is compared with 256, and the toggle decides
						// whether the answer is stored.
						saveStateAndGenerate(buttonId == 256, getToggleState());
						super.buttonPressed(buttonId);
					}
				};
				dialog.setBlockOnOpen(false);
				dialog.open();
				return;
			}
			
			generate(regen);
		}
		public void saveStateAndGenerate(boolean generate, boolean saveState) {
			// Stores 256 or 0, so a later load with "256" regenerates without asking.
			if (saveState)
				editor.getModel().getStore("_MODEL_").setValue(REGENERATE, generate ? 256 : 0);
			generate(generate);
		}
		
		/**
		 * Declining clears the auto-derive flags unless a script opened the scene.
		 */
		public void generate(boolean generate) {
			if (generate) {
				regenerate();
			} else if (!editor.scriptOpen) {
				clear();
			}
		}
		
		/**
		 * Sources with null derivables get an empty array and are skipped; UI derivables are kept
		 * only when they derive automatically, and other derivables always go to staticModels.
		 */
		public void init() {
			Iterator<CELayer> ll = layers.iterator();
			while (ll.hasNext()) {
				CELayer l = ll.next();
				Iterator<ICELayerObject> lol = l.getLayerObjects().iterator();
				while (lol.hasNext()) {
					ICELayerObject o = lol.next();
					if (o instanceof IDerivableSource) {
						IDerivable[] derivables = ((IDerivableSource)o).getDerivables(false);
						if (derivables == null) {
							((IDerivableSource)o).setDerivables(new IDerivable[0]);
							continue;
						}
						
						for (IDerivable derivable : derivables) {
							if (derivable instanceof IUIDerivable) {
								if (derivable.getDeriveAutomatically()) {
									this.derivables.add((IUIDerivable) derivable);
								}
							}
							else
								staticModels.add(derivable);
						}
					}
				}
			}
		}

		public void regenerate() {
	        // The spinning wheel's latch is passed to the derivation; it runs synchronously when a
	        // script opened the scene.
	        CountDownLatch signaller = GenerateSpinningWheel.startSpinningWheelOfDeath();
	        CGAUtilities.deriveMultiple(editor.scriptOpen ? Exec.SYNC : Exec.ASYNC, signaller, null, derivables.toArray(new IDerivable[derivables.size()]));
		}
		
		/**
		 * Removes "/ce/rule/autoDerive" from each collected derivable and from its source, without
		 * update.
		 */
		public void clear() {
			for (IDerivable der : derivables) {
				attributeMap.removeNoUpdate(der, "/ce/rule/autoDerive");
				attributeMap.removeNoUpdate(der.getDerivableSource(), "/ce/rule/autoDerive");
			}
		}
	}
/////////////////////////////////////////////////////////////////////////
// Inner classes
/////////////////////////////////////////////////////////////////////////

	/** Enables restoring of the default "regenerate" preference */
	public static class ResetAskRegenerateSavedModels implements IPreferenceResetter {
		@Override
		public void resetPreferences() {
			// Only the current model's store is reset, to the store's default string for
			// REGENERATE.
			CEModel model = CEModelProvider.getDefault().getCurrentModel();
			if (model != null)
				model.getStore("_MODEL_").putValue(REGENERATE, model.getStore("_MODEL_").getDefaultString(REGENERATE));
		}
	}

	/** Clears the clipboard during resource purging */
	public static class PurgeHandler implements IPurgeHandler {
		@Override
		public void purge() {
			// The clipboard is cleared only while an editor is current.
			if (getCurrentCEEditor() != null)
				clearClipboard();
		}
	}
}
