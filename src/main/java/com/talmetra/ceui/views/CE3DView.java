/*
 * Shows the model of the active CE model editor in an OpenGL canvas inside a workbench view.
 * createPartControlInternal builds the canvas, toolbar, context menu, drag-and-drop targets and
 * camera listener, and setActivePart then attaches the view to an editor's model and points the
 * render context at that model's scene. Selection and edit-object callbacks update cached
 * selection fields and push the full state to the C3DContext in one setSelection call, followed by
 * an asynchronous redraw. Preference, store, camera and light lookups are forwarded to the default
 * CEModelProvider. The part name and tab icon follow the current camera and the visible variant.
 */
package com.talmetra.ceui.views;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.cemodel.IAssociatedObjectsChangedListener;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;
import com.talmetra.cemodel.ICEModelListener;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cemodel.SceneCoordSysDisplay;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.CEModelUI;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.IColoredTabPart;
import com.talmetra.ceui.IPartWithVariantSelector;
import com.talmetra.ceui.actions.ShowHandlesAction;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.ceui.tools.ToolDispatcher;
import com.talmetra.ceui.views.dnd.CE3DViewImportHandler;
import com.talmetra.ceui.views.dnd.CE3DViewPixmapHandler;
import com.talmetra.ceui.views.dnd.CE3DViewRuleHandler;
import com.talmetra.ceui.views.dnd.DNDManager;

import java.util.Set;

import javax.media.opengl.GLException;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.MeasurementUnitAdapter;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.editors.EditorAssociatedView;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DGLVersion;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.C3DViewFlag;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DOnscreenProvider;
import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.preferences.PreferenceConstants;
import org.corebounce.lib3d2.preferences.View3DBookmarksPage;
import org.corebounce.lib3d2.preferences.View3DCamerasPage;
import org.corebounce.lib3d2.preferences.View3DLightPage;
import org.corebounce.lib3d2.preferences.View3DPreferencePage;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.state.C3DCameraStates;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.lib3d2.state.IC3DContextListener;
import org.corebounce.lib3d2.state.IC3DStateListener;
import org.corebounce.lib3d2.ui.FrameActions;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.lib3d2.ui.RenderModeActions;
import org.corebounce.rcp.ColorRegistry;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.threads.Exec;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.IPartWithActiveContext;
import org.corebounce.ui.ISharedSelectionPart;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.SiteUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.IHIDDriver;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.corebounce.util.ClassUtilities;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Acts as its own preferences callback and model provider for the canvas, and as listener for
 * model, selection, edit-object, associated-object, active-model and focus events.
 */
public class CE3DView extends EditorAssociatedView
		implements
		ICEModelListener,
		ICEModelProvider,
		IC3DPreferencesCallback,
		IC3DOnscreenProvider,
		IHIDDriver.IHIDShowDeviceMenu,
		ISharedSelectionPart,
		ISelectionChangedListener,
		IAssociatedObjectsChangedListener,
		IEditObjectsChangedListener,
		ICEActiveCEModelChangeListener,
		IPartWithActiveContext,
		FocusListener,
		IPartWithVariantSelector,
		IColoredTabPart {
	/**
	 * RMB_MENU_KEY is the context menu id used when the model is not in local-edits mode;
	 * ID_FULLSCREEN is ID with a suffix appended.
	 */
	public final static String ID = "com.talmetra.cityengine.views.view.cE3D", ID_FULLSCREEN = ID + "Fullscreen", RMB_MENU_KEY = "com.talmetra.cityengine.views.ce3d";
	/**
	 * Menu id chosen by setupContextMenu when the model's edit object mode is LOCALEDITS, so
	 * separate contributions can target that mode.
	 */
	public final static String RMB_MENU_KEY_LE = RMB_MENU_KEY + ".localedits";
	/**
	 * Property fired by visibleVariantChanged with null old and new values, so listeners only
	 * learn that the variant changed.
	 */
	public final static String PROP_VISIBLE_VARIANT = ID + ".visibleVariant";
	/**
	 * Managed holders own the canvas and the menu manager, so either can be replaced and later
	 * released through disposeManaged.
	 */
	final Managed<CEOnscreen> canvasUI = new Managed<CEOnscreen>();
	final Managed<MenuManager> menuMgr = new Managed<MenuManager>();
	/**
	 * Editor whose model is displayed; null while no editor is attached, in which case getModel
	 * returns null.
	 */
	private CEModelEditor currentEditor;
	private DNDManager dndManager;
	private boolean isDNDActive = false;
	/**
	 * Replaced in createPartControlInternal by the complete site id; selectionChanged compares it
	 * with the active part's element id.
	 */
	private String key = "ce3dview";
	RenderModeActions rma;
	VisibleVariantSelector variantSelector;

	public CE3DView() {
		// Editor id this view associates with; getSharedSelectionKey returns the same id.
		super(new String[] { "com.talmetra.cityengine.editors.editor.cEModel" });
	}

	@Override
	protected void createPartControlInternal(Composite parent) {
		// Checked before any canvas is created, because unsupportedGlMessageAndQuit ends the
		// process and a canvas would fail on an unsupported GL.
		if (!C3DGLVersion.hasMinimumGLVersion())
			unsupportedGlMessageAndQuit();

		key = SiteUtilities.getCompleteId(getViewSite());
		parent.setLayout(new FillLayout());

		try {
			// The view is passed both as preferences callback and as model provider, so canvas
			// preference lookups and CEOnscreen.toString both go through this class.
			canvasUI.set(new CEOnscreen(parent, SWT.NONE, this, this));
			getOnscreen().addFocusListener(this);
			getOnscreen().getHeadup().setBackgroundColor(new C3DColor(parent.getBackground()));
			getOnscreen().setID(CE3D_ID);
			{
				{
					// The variant selector must exist before updatePartName runs at the end of
					// this method, because updatePartName reads its visible variant.
					variantSelector = new VisibleVariantSelector(this);
					variantSelector.fillToolbar(getViewSite().getActionBars().getToolBarManager());
				}
				rma = RenderModeActions.create(getViewSite(), getOnscreen(), true);
				rma.fillToolBar(getViewSite().getActionBars().getToolBarManager());

				rma.getViewSettingsMenu().setExtraAction(new ShowHandlesAction());
				// With no current model the toolbar actions start disabled; activeModelChanged
				// enables them once a model appears.
				if (CEModelProvider.getDefault().getCurrentModel() == null) {
					enableToolbar(false);
				}
				CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
			}

			// Builds the initial context menu; it is registered with the site only when an editor
			// is already current.
			setupContextMenu();
			{
				final C3DContext context = getOnscreen().getC3DContext();
				// Sets the display units from the scene coordinate system first, then applies the
				// display coordinate system string read from the context's preference store.
				context.dmu.setUnits(SceneCoordSysDisplay.getUnits());
				context.dmu.set(
						PreferencesUtilities.getString(context.getPreferences()
								.getStore(context), PreferenceConstants.PS_DISPLAY_CS), context.dmu);
			}
			// Accepts default, move and copy drops; the three target handlers cover rules, pixmaps
			// and imports.
			dndManager = new DNDManager(getOnscreen(), DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_COPY);
			dndManager.addTargeHandler(new CE3DViewRuleHandler(this));
			dndManager.addTargeHandler(new CE3DViewPixmapHandler(this));
			dndManager.addTargeHandler(new CE3DViewImportHandler(this));
			// Keeps the part name in sync with camera switches and camera state changes.
			getOnscreen().getC3DContext().addContextListener(cameraListener);
			updatePartName();
			updatePartIcon();
		} catch (GLException e) {
			// The version check runs only when enabled and only for a message naming the missing
			// GL4 profile; any other GLException is rethrown unchanged.
			if (C3DGLVersion.doGLVersionCheck() && e.getMessage().contains("Profile GL4 is not available"))
				unsupportedGlMessageAndQuit();
			else
				throw e;
		}
	}

	/**
	 * Builds the tab title from the camera's pretty name and appends the variant name unless the
	 * variant is absent or the default. For example, camera "Top" with variant "B" gives "Top -
	 * B". setPartName is skipped when the name is unchanged, which avoids redundant part
	 * notifications.
	 */
	void updatePartName() {
		if (getOnscreen() == null)
			return;
		if (getOnscreen().getC3DContext() == null)
			return;
		final C3DCameras.Camera camera = getOnscreen().getC3DContext().getCamera();
		if (camera != null) {
			String partName = camera.getPrettyName();
			final CEVariant visibleVariant = variantSelector.getVisibleVariant();
			if (visibleVariant != null && visibleVariant != CEVariants.DEFAULT_VARIANT) {
				partName += " - " + variantSelector.getVisibleVariant().getName();
			}
			if (!partName.equals(getPartName()))
				setPartName(partName);
		}
	}

	/**
	 * Picks the tab icon from the variant color: the plain icon when there is no color, the bright
	 * icon for bright colors, and the dark icon otherwise.
	 */
	synchronized void updatePartIcon() {
		final Color color = getColor();
		if (color == null)
			setTitleImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-windowTab-viewport.svg"));
		else if (SWTUtilities.isBrightColor(color))
			setTitleImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-windowTab-viewport-bright.svg"));
		else
			setTitleImage(ImageRegistry.getPluginImage(Activator.ID, "/icons/CE-windowTab-viewport-dark.svg"));
	}

	/**
	 * Builds a localized message with the GL version, vendor and renderer, shows a blocking error
	 * dialog with one exit button, then terminates the JVM with status 0.
	 */
	private void unsupportedGlMessageAndQuit() {
		final IWorkbenchPartSite s = getSite();
		final String message = I18N.AppName_APP_NAME_REQUIRES_AT_LEAST_OPENGL_4_1_YOUR_CURRENT_VERSION_OPENGL_C3DGLVersion_versionMajor_C3DGLVersion_versionMinor_C3DGLVersion_versionMinorBis_C3DGLVersion_vendor_C3DGLVersion_renderer_IS_NOT_SUPPORTED_PLEASE_UPDATE_YOUR_DRIVERS_OR_CONTACT_SUPPORT.value("CityEngine", C3DGLVersion
				.versionMajor(), C3DGLVersion.versionMinor(), C3DGLVersion.versionMinorBis(), C3DGLVersion.vendor(), C3DGLVersion.renderer());
		final String[] buttons = { I18N.EXIT_AppName_APP_NAME.value("CityEngine") };
		new MessageDialog(s.getShell(), I18N.OPENGL_VERSION.value(), null, message, MessageDialog.ERROR, buttons, 1).open();
		System.exit(0);
	}

	@Override
	protected void disposeInternal() {
		// Detaches from the model before clearCurrentEditor, which still needs currentEditor to
		// reach the model; the menu manager is released before the canvas that hosts its menu.
		if (getModel() != null)
			getModel().removeModelListener(this);
		CEModelProvider.getDefault().removeActiveCEModelChangedListener(this);
		cameraListener.dispose();
		menuMgr.disposeManaged();
		canvasUI.disposeManaged();
		variantSelector.dispose();
		clearCurrentEditor();
		clearSelection();
		super.disposeInternal();
	}

	/**
	 * Rebuilds the context menu from scratch because its id depends on the edit object mode. The
	 * previous manager and the previous SWT menu are disposed before the new ones are installed,
	 * and the "additions" group gives contributions an insertion point.
	 */
	private void setupContextMenu() {
		final CEModel m = getModel();
		final boolean hasLocalEdits = m != null && m.getSelectionProvider().getEditObjectMode() == EditObjectMode.LOCALEDITS;
		menuMgr.disposeManaged();
		menuMgr.set(new MenuManager(null, hasLocalEdits ? RMB_MENU_KEY_LE : RMB_MENU_KEY));
		menuMgr.get().add(new GroupMarker("additions"));
		if (getOnscreen().getMenu() != null)
			getOnscreen().getMenu().dispose();
		getOnscreen().setMenu(menuMgr.get().createContextMenu(getOnscreen().getParent()));
		// The menu is registered with the model's selection provider only when an editor is
		// attached, since getModel is null otherwise.
		if (currentEditor != null)
			getSite().registerContextMenu(menuMgr.get().getId(), menuMgr.get(), getModel()
					.getSelectionProvider());
	}

	/**
	 * Removes the four listeners from the old model; this must happen before currentEditor is
	 * nulled, because getModel derives the model from it.
	 */
	private void clearCurrentEditor() {
		final CEModel m = getModel();
		if (m != null) {
			m.removeModelListener(this);
			m.getSelectionProvider().removeSelectionChangedListener(this);
			m.getSelectionProvider().removeEditObjectChangedListener(this);
			m.getSelectionProvider().removeAssociatedObjectsChangedListener(this);
		}
		currentEditor = null;
	}

	@Override
	public CEModel getModel() {
		if (currentEditor != null)
			return currentEditor.getModel();
		else
			return null;
	}

	/**
	 * Attaching the same editor again does nothing. Otherwise the old model is detached first, and
	 * an editor reporting an error leaves the view detached with currentEditor null.
	 */
	@Override
	protected void setActivePart(IWorkbenchPart part) {
		if (part == currentEditor)
			return;

		clearCurrentEditor();
		if (part != null) {
			if (((CEModelEditor) part).hasError())
				return;
			currentEditor = (CEModelEditor) part;
			final CEModel model = getModel();

			// Rebuilt after currentEditor is set so the menu registers against the new model's
			// selection provider.
			setupContextMenu();
			getSite().setSelectionProvider(model.getSelectionProvider());
			{
				// The following code reads and casts model.getUI(), so a UI is created here for
				// models that do not have one yet.
				if (model.getUI() == null)
					new CEModelUI(model, true);
			}
			variantSelector.setModel(model);
			model.addModelListener(this);
			model.getSelectionProvider().addSelectionChangedListener(this);
			model.getSelectionProvider().addEditObjectChangedListener(this);
			model.getSelectionProvider().addAssociatedObjectsChangedListener(this);

			final CEModelUI modelUI = (CEModelUI) model.getUI();
			final C3DContext context = getOnscreen().getC3DContext();
			// A disposed scene is rebuilt: the UI is initialised and regenerated, installed as
			// render core, every layer is announced as ADDED and flushed, and then each layer gets
			// a PROPERTY_CHANGED so dependents refresh. A live scene is only installed as render
			// core. A true result from setRenderCore triggers the legacy redraw.
			if (modelUI.getScene().isDisposed()) {
				modelUI.initUI();
				modelUI.regenerate();
				if (context.setRenderCore(modelUI.getScene()))
					context.legacyRedrawCall();
				model.getChangeCore().change(ChangeCore.Change.ADDED, model, new IdentityHashSet<Object>(model.getLayers()));
				ChangeCore.flushAllCores();
				for (CELayer layer : model.getLayers())
					model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, model, layer);
			} else {
				if (context.setRenderCore(modelUI.getScene()))
					context.legacyRedrawCall();
			}

			{
				// Loads context preferences, overrides them with the scene's flags, then loads
				// view settings and refreshes the render mode actions. finishCameraSetup runs the
				// same steps but loads view settings first.
				context.loadFromPreferences();
				context.overrideWithFlags(context.getRenderCore().getFlags());
				context.getPreferences().loadViewSettings(context);
				rma.setup();
			}
			SiteUtilities.addUndoRedo(getViewSite(), getModel());
			getViewSite().getActionBars().updateActionBars();
			final CESelectionProvider selectionProvider = model.getSelectionProvider();
			// Synthesized events make the canvas show the model's current selection and edit
			// object at once; editObjectChanged returns early only when object and mode match the
			// cached values.
			selectionChanged(new SelectionChangedEvent(selectionProvider, selectionProvider.getSelection()));// updates canvas
			editObjectChanged(null, selectionProvider.getEditObjectMode(), selectionProvider.getEditObject(), selectionProvider.getEditObjectMode());
			// Uses the model's tool cursor, and setTargetTD points the canvas at the global tool
			// dispatcher.
			getOnscreen().setCursor(model.getUI().getToolDispatcher().getToolCursor().getCursor(false));
			getOnscreen().setTargetTD();
		} else {

			// Without an editor the menu is rebuilt unregistered, the render core is cleared, the
			// cursor is reset and the variant list is emptied.
			setupContextMenu();
			final C3DContext context = getOnscreen().getC3DContext();

			if (context.setRenderCore(null))
				context.legacyRedrawCall();

			getOnscreen().setCursor(SWTUtilities.getCursor(SWT.NULL));
			variantSelector.clear();
		}
	}

	@Override
	public final void setFocus() {
		getOnscreen().setFocus();
	}

	/**
	 * Turns every view flag on through its action and then persists the settings.
	 */
	@Override
	public void resetViewFlags() {
		final C3DContext context = getOnscreen().getC3DContext();

		for (String id : C3DViewFlag.getViewFlagIds())
			C3DViewFlag.getViewFlagAction(context, id).setChecked(true);
		context.getPreferences().storeViewSettings(context);
	}

	/**
	 * Applies a freshly created state to each preference camera whose name matches, synchronously;
	 * an unknown name changes nothing.
	 */
	private void resetCamera(String name) {
		final C3DContext context = getOnscreen().getC3DContext();

		for (final C3DCameras.Camera camera : context.getPreferences().getCameras().getAll())
			if (camera.getName().equals(name))
				context.applyCameraAndState(camera, camera.newCameraState(), Exec.SYNC);
	}

	/**
	 * Applies the default's stored state to whichever camera the context currently holds.
	 */
	private void resetCameraToDefault(C3DCameras.Defaults def) {
		final C3DContext context = getOnscreen().getC3DContext();

		context.applyCameraAndState(context.getCamera(), def.getState(), Exec.SYNC);
	}

	/**
	 * Reloads view settings and context preferences, reapplies the scene flags and refreshes the
	 * render mode actions after a camera or flag reset.
	 */
	private void finishCameraSetup() {
		final C3DContext context = getOnscreen().getC3DContext();

		context.getPreferences().loadViewSettings(context);
		context.loadFromPreferences();
		context.overrideWithFlags(context.getRenderCore().getFlags());
		rma.setup();
	}

	@Override
	public void resetView() {
		resetViewFlags();
		finishCameraSetup();
	}

	@Override
	public void resetView(String cameraName) {
		if (cameraName != null)
			resetCamera(cameraName);
		resetViewFlags();
		finishCameraSetup();
	}

	/**
	 * First resets any preference camera named like the constant, then applies the constant's
	 * state to the context's current camera; the flags are reset afterwards in every case.
	 */
	@Override
	public void resetView(C3DCameras.Defaults cameraState) {
		if (cameraState != null) {
			resetCamera(cameraState.name());
			resetCameraToDefault(cameraState);
		}
		resetViewFlags();
		finishCameraSetup();
	}

	/**
	 * This getter and the preference methods below all delegate to the default CEModelProvider, so
	 * every CE3DView reads the same bookmarks, cameras, light state and stores.
	 */
	@Override
	public C3DBookmarks getBookmarks() {
		return CEModelProvider.getDefault().getBookmarks();
	}

	@Override
	public C3DCameras getCameras() {
		return CEModelProvider.getDefault().getCameras();
	}

	@Override
	public C3DLightState getLightState() {
		return CEModelProvider.getDefault().getLightState();
	}

	public IPreferenceStore getStore() {
		return CEModelProvider.getDefault().getStore();
	}

	@Override
	public IPreferenceStore getStore(C3DContext context) {
		return CEModelProvider.getDefault().getStore(context);
	}

	@Override
	public IPreferenceStore getStore(C3DCameraState state) {
		return CEModelProvider.getDefault().getStore(state);
	}

	@Override
	public IPreferenceStore getStore(C3DCameraStates<?> states) {
		return CEModelProvider.getDefault().getStore(states);
	}

	@Override
	public IPreferenceStore getStore(View3DPreferencePage page) {
		return CEModelProvider.getDefault().getStore(page);
	}

	@Override
	public IPreferenceStore getStore(View3DLightPage page) {
		return CEModelProvider.getDefault().getStore(page);
	}

	@Override
	public IPreferenceStore getStore(View3DCamerasPage page) {
		return CEModelProvider.getDefault().getStore(page);
	}

	@Override
	public IPreferenceStore getStore(View3DBookmarksPage page) {
		return CEModelProvider.getDefault().getStore(page);
	}

	@Override
	public IPreferenceStore getStore(C3DLightState state) {
		return CEModelProvider.getDefault().getStore(state);
	}

	@Override
	public void loadViewSettings(C3DContext context) {
		CEModelProvider.getDefault().loadViewSettings(context);
	}

	@Override
	public void storeViewSettings(C3DContext context) {
		CEModelProvider.getDefault().storeViewSettings(context);
	}

	@Override
	public void removePropertyChangeListener(IPropertyChangeListener listener) {
		CEModelProvider.getDefault().removePropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(IPropertyChangeListener listener) {
		CEModelProvider.getDefault().addPropertyChangeListener(listener);
	}

	@Override
	public String getSharedSelectionKey() {
		return "com.talmetra.cityengine.editors.editor.cEModel";
	}

	@Override
	public C3DOnscreen getOnscreen() {
		return canvasUI.get();
	}

	@Override
	public void activateContext() {
		rma.activateContext();
	}

	@Override
	public void deactivateContext() {
		rma.deactivateContext();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Events arriving after the canvas is disposed are ignored.
		if (canvasUI.isDisposed())
			return;
		{ // update the active part's context selection
			// Stores the selection in the active part's context only when that part is this view,
			// matched by element id against key.
			final EPartService partService = (EPartService) WorkbenchUtilities.getService(null, EPartService.class);
			if (partService != null) {
				final MPart activePart = partService.getActivePart();
				if (activePart != null && activePart.getContext() != null && getKey().equals(activePart.getElementId()))
					activePart.getContext().set("org.eclipse.ui.selection", event.getSelection());
			}
		}
		final ISelection selection = event.getSelection();
		// Conversion is skipped when the same selection object arrives again; the cached sets are
		// then reused.
		if (selection != currentSelection) {
			// Only elements that are IC3DObject are kept, and the lead element is kept only if it
			// is also an IC3DObject, otherwise it becomes null.
			final LeadStructuredSelection lss = SelectionUtilities.toLeadStructuredSelection(selection);
			final Set<IC3DObject> _3dObjects = SelectionUtilities.elements(lss, IC3DObject.class);
			final Object leadElement = lss.getLeadElement();
			final IC3DObject _leadObject = leadElement instanceof IC3DObject ? (IC3DObject) leadElement : null;
			setCurrentSelection(selection, _3dObjects, _leadObject);
		}

		final ILocalEdits localEdits = getLocalEdits();
		// Passes the cached selection together with the cached edit object and mode, so a
		// selection change does not drop the edit object state.
		getOnscreen().getC3DContext().setSelection(currentSelection3DObjects, currentLeadObject, currentEditObject, localEdits, currentEditObjectMode);
		getOnscreen().doRedraw(Exec.ASYNC);
	}

	@Override
	public void associatedObjectsChanged() {
		// Ignored after disposal; otherwise the context recomputes associated objects and
		// schedules a redraw.
		if (canvasUI.isDisposed())
			return;
		getOnscreen().getC3DContext().updateAssociatedObjects();
		getOnscreen().doRedraw(Exec.ASYNC);
	}

	private ILocalEdits getLocalEdits() {
		return getModel() != null ? getModel().getSelectionProvider().getLocalEdits() : null;
	}

	/**
	 * Cache shared by selectionChanged and editObjectChanged so that each can hand the complete
	 * state to setSelection; clearSelection resets only the selection part and leaves the edit
	 * object fields.
	 */
	private ISelection currentSelection;
	private Set<IC3DObject> currentSelection3DObjects;
	private IC3DObject currentLeadObject, currentEditObject;
	private EditObjectMode currentEditObjectMode;

	private void setCurrentSelection(ISelection selection, Set<IC3DObject> _3dObjects, IC3DObject leadObject) {
		currentSelection = selection;
		currentSelection3DObjects = _3dObjects;
		currentLeadObject = leadObject;
	}

	private void clearSelection() {
		currentSelection = null;
		currentSelection3DObjects = null;
		currentLeadObject = null;
	}

	@Override
	public void editObjectChanged(Object oldEditObject, EditObjectMode oldMode, Object newEditObject, EditObjectMode newMode) {
		// Repeated notifications with the same object, compared by identity, and the same mode are
		// ignored.
		if (newEditObject == currentEditObject && newMode == currentEditObjectMode)
			return;
		// The context menu id depends on the edit object mode, so the menu is rebuilt on each
		// change.
		setupContextMenu();

		// Edit objects that are not IC3DObject are shown as no edit object.
		currentEditObject = newEditObject instanceof IC3DObject ? (IC3DObject) newEditObject : null;
		currentEditObjectMode = newMode;

		getOnscreen().getC3DContext().setSelection(currentSelection3DObjects, currentLeadObject, currentEditObject, getLocalEdits(), newMode);
		getOnscreen().doRedraw(Exec.ASYNC);
	}

	@Override
	public void focusGained(FocusEvent e) {
		// While the canvas has focus, the global delete, cut, copy, paste and select-all commands
		// run the editor's shared actions; focusLost removes these handlers again.
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.DELETE.getId(), CEModelEditor.DELETE_ACTION);
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.CUT.getId(), CEModelEditor.CUT_ACTION);
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(), CEModelEditor.COPY_ACTION);
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.PASTE.getId(), CEModelEditor.PASTE_ACTION);
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), CEModelEditor.SELECT_ALL_ACTION);
		getViewSite().getActionBars().updateActionBars();
	}

	@Override
	public void focusLost(FocusEvent e) {
		// However, we have to explicitly tell the action bars that they shouldn't
		// run any global actions that they may be holding with the following:
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.DELETE.getId(), null);
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.CUT.getId(), null);
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(), null);
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.PASTE.getId(), null);
		getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.SELECT_ALL.getId(), null);

		getViewSite().getActionBars().updateActionBars();
	}

	@Override
	public void dataStoreChanged(CEModel source, Object value) {
	}

	@Override
	public void preferencesChanged(CEModel source, Object value) {
	}

	@Override
	public void modelRelocated(double x, double y, double z) {
		// Passes the coordinates to the visible objects' bounding box narrowed to float.
		getOnscreen().getC3DContext().getVisibleObjectsBoundingBox().relocate((float) x, (float) y, (float) z);
	}

	@Override
	public Object[] getChildren(Object element) {
		// The view presents itself as a childless, parentless node without an image; the fixed
		// label is also what CEOnscreen.toString returns.
		return ClassUtilities.EMPTY_ObjectA;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return null;
	}

	@Override
	public String getLabel(Object object) {
		return "Viewport";
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
		// isAssignableFrom matches C3DContext and any of its supertypes, so such requests receive
		// the canvas context; measurement unit requests get the context's display units.
		if (adapter.isAssignableFrom(C3DContext.class))
			return getOnscreen().getC3DContext();
		if (adapter.isAssignableFrom(MeasurementUnitAdapter.class))
			return getOnscreen().getC3DContext().dmu;
		return super.getAdapter(adapter);
	}

	public FrameActions getFrameActions() {
		return rma.getFrameActions();
	}

	@Override
	public void activeModelChanged(CEModel oldModel, CEModel activeModel) {
		// Only transitions between no model and some model toggle the toolbar; a switch between
		// two models leaves it as it is. Name and icon are refreshed in every case.
		if (oldModel == null && activeModel != null) {
			enableToolbar(true);
		} else if (oldModel != null && activeModel == null) {
			enableToolbar(false);
		}
		updatePartName();
		updatePartIcon();
	}

	private void enableToolbar(boolean enabled) {
		for (IContributionItem item : getViewSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem) {
				((ActionContributionItem) item).getAction().setEnabled(enabled);
			}
		}
	}

	@Override
	public CEVariant getSelectedVariant() {
		return variantSelector.getVisibleVariant();
	}

	@Override
	public void setSelectedVariant(CEVariant variant) {
		variantSelector.setSelectedVariant(variant);
	}

	@Override
	public Color getColor() {
		// Returns null when there is no visible variant or the variant has no color, and
		// updatePartIcon then uses the plain icon.
		if (variantSelector.getVisibleVariant() != null) {
			RGB color = variantSelector.getVisibleVariant().getColor();
			if (color != null) {
				return ColorRegistry.getSWTColor(color);
			}
		}
		return null;
	}

	void visibleVariantChanged() {
		// Clearing the name first makes updatePartName call setPartName even when the computed
		// title is unchanged.
		setPartName("");
		updatePartName();
		updatePartIcon();
		firePartPropertyChanged(PROP_VISIBLE_VARIANT, null, null);
	}

	/**
	 * Created with the view, so it is ready when createPartControlInternal registers it and when
	 * disposeInternal disposes it.
	 */
	CameraListener cameraListener = new CameraListener();

	/**
	 * Moves a state listener to whichever camera is current, so both camera switches and changes
	 * to that camera's values refresh the part name.
	 */
	class CameraListener implements IC3DContextListener, IC3DStateListener {
		/**
		 * Last camera given the state listener, remembered so dispose can unregister it.
		 */
		private C3DCameras.Camera current;

		@Override
		public void cameraChanged(C3DCameras.Camera oldCamera, C3DCameras.Camera newCamera) {
			if (oldCamera != null) {
				oldCamera.removeStateListener(this);
			}
			current = newCamera;
			// newCamera is dereferenced without a check, so callers must pass a camera.
			newCamera.addStateListener(this);
			updatePartName();
		}

		@Override
		public void valuesChanged(Object source) {
			updatePartName();
		}

		void dispose() {
			if (current != null)
				current.removeStateListener(this);
		}

	}

	@Override
	public void save(CEModel model) {
	}

	public void setDNDActive(boolean isDNDActive) {
		this.isDNDActive = isDNDActive;
	}

	public boolean isDNDActive() {
		return isDNDActive;
	}

	public VisibleVariantSelector getVariantSelector() {
		return variantSelector;
	}

	/**
	 * Non-final static used as the canvas id; it holds the fully qualified name of this class.
	 */
	public static String CE3D_ID = CE3DView.class.getName();

	/**
	 * Canvas that keeps a model provider for toString and getModel, always uses a headup display,
	 * and takes the global tool dispatcher as its target.
	 */
	@SuppressWarnings("serial")
	public static class CEOnscreen extends C3DOnscreen {

		private ICEModelProvider modelProvider;

		public CEOnscreen(Composite composite, int flags, IC3DPreferencesCallback callback, ICEModelProvider modelProvider) {
			super(composite, flags, callback);
			this.modelProvider = modelProvider;
		}
		@Override
		public String toString() {
			// Returns the provider's label, which for CE3DView is "Viewport", or the simple class
			// name when there is no provider.
			return modelProvider == null ? getClass().getSimpleName() : modelProvider.getLabel(null);
		}
		public CEModel getModel() {
			return modelProvider.getModel();
		}

		@Override
		public boolean useHeadup() {
			return true;
		}

		@Override
		public void setTargetTD() {
			setToolDispatcher(ToolDispatcher.getToolDispatcher());
		}
	}
}
