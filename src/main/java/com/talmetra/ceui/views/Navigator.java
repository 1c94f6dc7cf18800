/*
 * Builds the navigator view: a sash splits a top area (scope toolbar, search field, tree viewer
 * and an overlay) from a bottom preview pane. Scopes are created on demand by id and cached.
 * setScope moves the listener and cached state from the old scope to the new one, then
 * inputChanged either lets the scope's input provider fill the overlay or sets the viewer input
 * and schedules a loading job. Search text either drives the search filter or reloads the input,
 * depending on the scope. init must run before createPartControl, because createPartControl's
 * setScope publishes through the source provider that init fetches. Scope state goes into the
 * memento, while sash weights and scroll position go into workspace preferences.
 */
package com.talmetra.ceui.views;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.commands.SetNavigatorScopeCommand;
import com.talmetra.ceui.editors.CEModelEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.rcp.preferences.WorkspacePreferencesStore;
import org.corebounce.swt.SWTAccessors;
import org.corebounce.ui.DefaultSelectionListener;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.SiteUtilities;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.HIDTargetManager;
import org.corebounce.ui.hid.IEventGrabber;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.corebounce.util.IRegionXFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ArmEvent;
import org.eclipse.swt.events.ArmListener;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.EditorHistory;
import org.eclipse.ui.internal.EditorHistoryItem;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.navigator.CommonNavigatorActionGroup;
import org.eclipse.ui.internal.navigator.NavigatorFilterService;
import org.eclipse.ui.internal.navigator.filters.CommonFilterDescriptor;
import org.eclipse.ui.internal.navigator.filters.CommonFilterDescriptorManager;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.ICommonFilterDescriptor;
import org.eclipse.ui.services.ISourceProviderService;

/**
 * The class uses types from org.eclipse.ui.internal packages (Workbench, EditorHistory,
 * NavigatorFilterService and others), which the compiler flags as restricted access.
 */
@SuppressWarnings("restriction")
public class Navigator extends CommonNavigator implements IEventGrabber, INavigatorInputProviderListener, IPartListener2 {

	private final static Log LOG = Activator.getDefault().log;

	/**
	 * Id that getSearchFilter uses to find the SearchFilter instance among the viewer's filters.
	 */
	private static final String SEARCH_FILTER_ID = "com.talmetra.cityengine.navigator.filters.search";

	/**
	 * Preference keys for the two sash weights and the tree's vertical scroll position, written in
	 * saveState and read back in createPartControl.
	 */
	private static final String PI_SASH_0 = "sash0";

	private static final String PI_SASH_1 = "sash1";

	private static final String PI_SCROLL = "scroll";

	public static final String ID = "com.talmetra.ceui.navigator";

	/**
	 * Default scope: set in init and createPartControl, and used as the fallback whenever the
	 * current scope reports itself invalid.
	 */
	public static final String LOCAL_SCOPE = "local";

	public static final int LA_NAV = 0;

	public static final int LA_NAV_AND_PRVW = 1;

	/**
	 * Sash width in pixels between the tree area and the preview.
	 */
	public static final int VIEWS_SPACING = 10;

	/**
	 * The sash has exactly two children: topContainer (index 0) and bottomContainer (index 1).
	 */
	private final Managed<SashForm> sashUI = new Managed<SashForm>();

	private final Managed<NavigatorPreview> inspectorUI = new Managed<NavigatorPreview>();

	private WorkspacePreferencesStore prefs = new WorkspacePreferencesStore(Activator.getDefault(), "navigator");

	/**
	 * Null until setScope first activates a scope; inputChanged, isFilterOn and partActivated
	 * dereference it without a null check.
	 */
	private NavigatorScope currentScope;

	/**
	 * Cache of scopes by id, filled lazily by getScope, so each scope's state survives switching
	 * away and back.
	 */
	private Map<String, NavigatorScope> scopes = new HashMap<String, NavigatorScope>(6);

	private NavigatorSearchField searchField;

	private ControlAdapter resizeListener;

	private Composite parent;

	private Composite topContainer;

	private Control topSepV;

	private Control topSepH;

	private Composite bottomContainer;

	private Control bottomSepV;

	private Control bottomSepH;

	private Composite overlay;

	private NavigatorSourceProvider sourceProvider;

	/**
	 * Placeholder element currently added to the viewer root by setLoadingText, kept so the next
	 * call can remove it.
	 */
	private String loadingText;

	/**
	 * Job for the current input's load progress; cancelled whenever the input is replaced.
	 */
	private InputLoadingJob inputLoadingJob;

	/**
	 * Last dirty state reported, so PROP_DIRTY fires only on transitions.
	 */
	private boolean isDirty = false;

	/**
	 * The File menu item and its arm listener, kept so dispose can detach the listener.
	 */
	private MenuItem fileMenuItem;

	private ArmListener fileMenuArmListener;

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// Restores each scope named by a "scope" child of the memento; getScope creates the scope
		// if needed, and ids it cannot create yield null and are skipped.
		super.init(site, memento);
		if (memento != null) {
			for (IMemento scopeMemento : memento.getChildren("scope")) {
				NavigatorScope scope = getScope(scopeMemento.getString("id"));
				if (scope != null)
					scope.initState(scopeMemento);
			}
		}
		// Registered so partActivated can fall back to the local scope; removed again in dispose.
		site.getPage().addPartListener(this);

		// The source provider publishes the active scope id; setting it here makes getScopeId
		// valid before any UI exists.
		sourceProvider = (NavigatorSourceProvider) site.getService(ISourceProviderService.class)
				.getSourceProvider("com.talmetra.ceui.navigator.activeScope");
		sourceProvider.setActiveScopeId(LOCAL_SCOPE);
	}

	@Override
	protected ActionGroup createCommonActionGroup() {
		return new CommonNavigatorActionGroup(Navigator.this, getCommonViewer(), getLinkHelperService()) {
			@Override
			protected void fillToolBar(IToolBarManager toolBar) {
				// no toolbar contributions; only the group the frame actions join on Go Into
				toolBar.add(new GroupMarker("FRAME_ACTION_GROUP_ID"));
			}
		};
	}

	@Override
	public void saveState(IMemento memento) {
		// Each scope saves its own state against the viewer; any Throwable is logged so
		// super.saveState and the preference writes below still run.
		try {
			for (NavigatorScope scope : scopes.values())
				scope.saveState(memento, getCommonViewer());
		} catch (Throwable t) {
			LOG.warning(t);
		}
		super.saveState(memento);
		// Only two weights exist because the sash has two children; a new sash child would need
		// another key.
		int[] weights = sashUI.get().getWeights();
		prefs.setValue(PI_SASH_0, weights[0]);
		prefs.setValue(PI_SASH_1, weights[1]);
		prefs.setValue(PI_SCROLL, getCommonViewer().getTree().getVerticalBar().getSelection());
	}

	@Override
	protected Object getInitialInput() {
		// The viewer starts without input; inputChanged supplies it from the active scope's input
		// provider.
		return null;
	}

	static Control createSeparator(Composite parent, int what) {
		return SWTUtilities.createColoredSeparator(parent, what, 1);
	}

	/**
	 * Hiding alone would leave an empty cell in the GridLayout, so exclude is set as well. The
	 * cast requires GridData layout data on the separator.
	 */
	static void changeSeparatorVisibility(Control separator, boolean visible) {
		separator.setVisible(visible);
		((GridData) separator.getLayoutData()).exclude = !visible;
	}

	/**
	 * Three cases. With the preview hidden (top maximized), all separators are excluded and each
	 * container uses one column. In horizontal orientation the vertical separators show, and two
	 * columns put topSepV to the right of the tree and bottomSepV to the left of the preview. In
	 * vertical orientation only the horizontal separators show, stacked in one column. Callers
	 * must invoke this after any change to the maximized control or the orientation.
	 */
	void updateSeparators() {
		boolean isAnyMaximized = sashUI.get().getMaximizedControl() != null;
		if (isAnyMaximized) { // MAXIMIZED
			changeSeparatorVisibility(topSepH, false);
			changeSeparatorVisibility(topSepV, false);
			changeSeparatorVisibility(bottomSepH, false);
			changeSeparatorVisibility(bottomSepV, false);
			((GridLayout) topContainer.getLayout()).numColumns = 1;
			((GridLayout) bottomContainer.getLayout()).numColumns = 1;
			topContainer.layout();
			bottomContainer.layout();
		} else if (sashUI.get().getOrientation() == SWT.HORIZONTAL) { // HORIZONTAL
			changeSeparatorVisibility(topSepH, false);
			changeSeparatorVisibility(topSepV, true);
			((GridLayout) topContainer.getLayout()).numColumns = 2;
			topContainer.layout();

			changeSeparatorVisibility(bottomSepH, false);
			changeSeparatorVisibility(bottomSepV, true);
			((GridLayout) bottomContainer.getLayout()).numColumns = 2;
			bottomContainer.layout();
		} else { // VERTICAL
			changeSeparatorVisibility(topSepV, false);
			changeSeparatorVisibility(topSepH, true);
			((GridLayout) topContainer.getLayout()).numColumns = 1;
			topContainer.layout();

			changeSeparatorVisibility(bottomSepV, false);
			changeSeparatorVisibility(bottomSepH, true);
			((GridLayout) bottomContainer.getLayout()).numColumns = 1;
			bottomContainer.layout();
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		// Kept so dispose can remove the resize listener.
		this.parent = parent;

		GridLayout parentLayout = new GridLayout(1, false);
		parentLayout.marginWidth = 0;
		parentLayout.marginHeight = 0;
		parent.setLayout(parentLayout);

		// The sash starts stacked vertically; the resize listener below switches orientation to
		// match the part's shape.
		sashUI.set(new SashForm(parent, SWT.SMOOTH | SWT.VERTICAL));
		sashUI.get().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		topContainer = new Composite(sashUI.get(), SWT.NONE);
		GridLayout topLayout = new GridLayout(2, false);
		topLayout.marginWidth = 0;
		topLayout.marginHeight = 0;
		topLayout.horizontalSpacing = 0;
		topLayout.verticalSpacing = 0;
		topContainer.setLayout(topLayout);

		// Scope toolbar
		IMenuService menuService = getSite().getService(IMenuService.class);
		ToolBarManager manager = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
		// Toolbar items come from menu contributions registered under this location URI.
		menuService.populateContributionManager(manager, "toolbar:com.talmetra.ceui.navigator.scopeToolbar");
		ToolBar scopeToolbar = manager.createControl(topContainer);
		GridData toolbarData = new GridData(GridData.FILL_HORIZONTAL);
		toolbarData.horizontalIndent = 5;
		toolbarData.verticalIndent = 5;
		scopeToolbar.setLayoutData(toolbarData);
		// In two-column mode this separator sits in column 2 and spans four rows: toolbar,
		// horizontal separator, search field and viewer.
		topSepV = createSeparator(topContainer, SWT.VERTICAL);
		((GridData) topSepV.getLayoutData()).verticalSpan = 4;
		(((GridData) createSeparator(topContainer, SWT.HORIZONTAL).getLayoutData())).verticalIndent = 5;

		searchField = new NavigatorSearchField(topContainer);
		searchField.addSelectionListener(new DefaultSelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// An empty selection from a combo is ignored unless the scope asks to apply an
				// empty filter immediately. Other events, or non-empty text, either update the
				// filter or reload the input, depending on the scope.
				if (currentScope.isImmediatelyApplyEmptyFilter() || !SWTAccessors.isCombo(e.widget) || !searchField.getText().isEmpty()) {
					if (currentScope.isUseFilter()) {
						updateSearchFilter();
					} else {
						inputChanged();
					}
				}
			};
		});
		searchField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				// While the search field has focus, the action context becomes an empty selection
				// and the action bars are refilled to match.
				getNavigatorActionService().setContext(new ActionContext(StructuredSelection.EMPTY));
				getNavigatorActionService().fillActionBars(getViewSite().getActionBars());
			}

			public void focusLost(FocusEvent e) {
			}
		});
		GridData searchData = new GridData(GridData.FILL_HORIZONTAL);
		searchData.verticalIndent = 5;
		searchField.setLayoutData(searchData);

		// The superclass builds the viewer through createCommonViewerObject inside topContainer,
		// so the viewer takes the grid row after the search field.
		super.createPartControl(topContainer);
		GridData viewerData = new GridData(GridData.FILL_BOTH);
		viewerData.verticalIndent = 5;
		getCommonViewer().getControl().setLayoutData(viewerData);

		// The overlay occupies the same area as the search field and viewer; setOverlayVisible
		// shows either the overlay or those two, never both.
		overlay = new Composite(topContainer, SWT.NONE);
		overlay.setLayout(new GridLayout());
		overlay.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setOverlayVisible(false);

		// Shown only in vertical orientation, below the tree, next to the sash.
		topSepH = createSeparator(topContainer, SWT.HORIZONTAL);

		bottomContainer = new Composite(sashUI.get(), SWT.NONE);
		GridLayout bottomLayout = new GridLayout(2, false);
		bottomLayout.marginWidth = 0;
		bottomLayout.marginHeight = 0;
		bottomLayout.horizontalSpacing = 0;
		bottomLayout.verticalSpacing = 0;
		bottomContainer.setLayout(bottomLayout);

		// Order matters for the grid. In one column, bottomSepH sits above the preview. In two
		// columns, bottomSepH is excluded, so bottomSepV takes column 1 and the preview column 2.
		bottomSepH = createSeparator(bottomContainer, SWT.HORIZONTAL);
		bottomSepV = createSeparator(bottomContainer, SWT.VERTICAL);

		NavigatorPreview preview = new NavigatorPreview(bottomContainer, 0, getSite()) {
			@Override
			protected void closePreviewAction() {
				// Closing the preview from inside it maximizes the tree area again.
				showPreview(false);
			}
		};
		preview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		inspectorUI.set(preview);
		inspectorUI.addControlListener(new ControlListener() {
			@Override
			public void controlResized(ControlEvent e) {
				inspectorUI.get().redraw();
			}

			@Override
			public void controlMoved(ControlEvent e) {
				inspectorUI.get().redraw();
			}
		});

		sashUI.get().setSashWidth(VIEWS_SPACING);
		// Restores the saved weights, defaulting to equal halves (1:1) when none are stored.
		sashUI.get().setWeights(new int[] { (int) PreferencesUtilities.getInt(prefs, PI_SASH_0, 1), (int) PreferencesUtilities.getInt(prefs, PI_SASH_1, 1) });

		Listener treeSelectListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				// A mouse-down on empty tree space (no item at the point) clears the selection.
				// Either way, the command elements for the listed command id are refreshed so
				// their UI state follows the new selection.
				if (event.widget instanceof Tree)
					if (((Tree) event.widget).getItem(new Point(event.x, event.y)) == null)
						((Tree) event.widget).deselectAll();
				ICommandService commands = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(ICommandService.class);
				if (commands != null)
					commands.refreshElements("com.esri.texture.preparation.commands.cropImageCommand", null);
			}
		};
		getCommonViewer().getTree().addListener(SWT.MouseDown, treeSelectListener);

		// Double-clicking a tree element reveals the preview pane.
		getCommonViewer().addDoubleClickListener(new NavigatorPreviewDoubleClickListener());
		ColumnViewerToolTipSupport.enableFor(getCommonViewer());

		// The preview starts hidden; this also lays out the separators for the maximized state.
		showPreview(false);

		// register the import action with the site
		SiteUtilities.registerAction(getSite(), new ImportAction());

		// Lets handle(KeyEvent, int) intercept navigation keys before normal dispatch; removed in
		// dispose.
		HIDTargetManager.getDefault().addEventGrabber(this);

		for (MenuItem item : ((WorkbenchWindow) Workbench.getInstance().getActiveWorkbenchWindow()).getMenuManager().getMenu().getItems()) {
			// The File menu is found by its localized label. Before it opens, its recent-files
			// history is pruned to entries with the "cej" extension.
			if (item.getText().equals(I18N.FILE.value())) {
				fileMenuItem = item;
				item.addArmListener(fileMenuArmListener = new ArmListener() {
					@Override
					public void widgetArmed(ArmEvent e) {
						// remove non cej editor files from most recent files menu
						EditorHistory history = ((Workbench) PlatformUI.getWorkbench()).getEditorHistory();
						for (EditorHistoryItem historyItem : history.getItems())
							if (!TextUtilities.hasFileExtension(historyItem.getName(), new String[] { "cej" }))
								history.remove(historyItem);
					}
				});
			}
		}

		// The hidden default filters are activated before the first scope is set, so the first
		// input is already filtered.
		activateHiddenFilters();
		setScope(LOCAL_SCOPE);

		// The scroll position is restored only after setScope has given the tree its input.
		getCommonViewer().getTree().getVerticalBar().setSelection(PreferencesUtilities.getInt(prefs, PI_SCROLL, 0));

		parent.addControlListener(resizeListener = new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {

				// Wider than tall gives side by side, otherwise stacked: 800x300 is horizontal,
				// while 300x800 and 500x500 are vertical, since the comparison is strict.
				// Separators are re-laid only when the orientation actually flips.
				int orientation = parent.getSize().x > parent.getSize().y ? SWT.HORIZONTAL : SWT.VERTICAL;

				if (sashUI.get().getOrientation() != orientation) {
					sashUI.get().setOrientation(orientation);
					updateSeparators();
				}
			}
		});
	}

	@Override
	public void dispose() {
		// The parent may already be disposed when the part closes, and removing a listener from it
		// would then fail.
		if (!parent.isDisposed())
			parent.removeControlListener(resizeListener);

		HIDTargetManager.getDefault().removeEventGrabber(this);

		getSite().getPage().removePartListener(this);

		if (fileMenuItem != null && !fileMenuItem.isDisposed())
			fileMenuItem.removeArmListener(fileMenuArmListener);

		// Scopes are disposed before the superclass tears down the viewer.
		for (NavigatorScope scope : scopes.values())
			scope.dispose();
		super.dispose();
	}

	@Override
	protected CommonViewer createCommonViewerObject(Composite parent) {
		// Multi-selection with both scrollbars; the view id ties the viewer to this view's content
		// service.
		return new NavigatorViewer(getViewSite().getId(), parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
	}

	@Override
	public void selectReveal(ISelection selection) {
		// IRegionXFile elements are mapped to their workspace resources, and other non-resource
		// elements are dropped. If nothing maps, for example a selection of plain strings, the
		// original selection is passed through unchanged.
		List<IResource> newSelection = new ArrayList<IResource>();
		for (Object o : SelectionUtilities.elements(selection)) {
			if (o instanceof IRegionXFile) {
				newSelection.add(XFile.getIResource(((IRegionXFile) o).getFile()));
			} else if (o instanceof IResource) {
				newSelection.add((IResource) o);
			}
		}
		if (newSelection.isEmpty()) {
			super.selectReveal(selection);
		} else {
			super.selectReveal(new StructuredSelection(newSelection));
		}
	}

	@Override
	public boolean handle(Event event) {
		return false;
	}

	@Override
	public boolean handle(MouseEvent e, State state, int modifiers) {
		return false;
	}

	@Override
	public boolean handle(KeyEvent event, int stateMask) {
		// Navigation keys pressed while focus is inside the preview move focus to the tree and are
		// re-posted, so the tree handles them. Returning true consumes the original event; all
		// other keys pass through.
		switch (event.keyCode) {
		case SWT.ARROW_UP:
		case SWT.ARROW_DOWN:
		case SWT.ARROW_RIGHT:
		case SWT.ARROW_LEFT:
		case SWT.PAGE_DOWN:
		case SWT.PAGE_UP:
			if (SWTUtilities.isParentOf(inspectorUI.get(), event.display.getFocusControl())) {
				// move focus from the preview back to the tree
				getCommonViewer().getTree().setFocus();
				// re-post the key event so the tree receives it
				event.display.post(SWTUtilities.newEvent(event, stateMask));
				return true;
			}
		}
		return false;
	}

	public void showPreview(boolean showPreview) {
		// Hiding the preview maximizes child 0 (the tree area); showing it clears the maximized
		// control so both panes are visible.
		sashUI.get().setMaximizedControl(showPreview ? null : sashUI.get().getChildren()[0]);
		updateSeparators();
	}

	public Saveable[] getActiveSaveables() {
		// Without a current model there is nothing to save, so an empty array is returned rather
		// than asking the editor.
		if (CEModelProvider.getDefault().getCurrentModel() == null)
			return new Saveable[0];
		return CEModelEditor.buildSaveables();
	}

	public boolean isDirty() {
		// Mirrors the dirty state of the current CE editor. A change of state fires PROP_DIRTY as
		// a side effect of this getter.
		CEModelEditor ceEditor = CEModelEditor.getCurrentCEEditor(false);
		boolean dirty = ceEditor != null && ceEditor.isDirty();
		if (dirty != isDirty) {
			isDirty = dirty;
			firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
		}
		return isDirty;
	}

	public void refresh() {
		String name = getPartName();
		// Changing the name twice lets listeners see a change even though the final name is the
		// same.
		setPartName("");
		setPartName(name);
	}

	public String getScopeId() {
		// Read from the source provider, which setScope updates only when the new scope activates.
		return sourceProvider.getActiveScopeId();
	}

	public void setScope(String scopeId) {
		// The old scope is detached and its viewer and search state cached before the new scope is
		// looked up.
		if (currentScope != null) {
			currentScope.getInputProvider().removeListener(this);
			currentScope.cacheState(getCommonViewer(), searchField);
		}
		NavigatorScope scope = getScope(scopeId);
		// On success, search state and filter are restored before inputChanged, and tree state
		// only after, so it applies to the new input. If the id is unknown or activation fails,
		// the old scope stays current and gets its listener back.
		if (scope != null && scope.activate()) {
			currentScope = scope;
			currentScope.getInputProvider().addListener(this);
			currentScope.restoreCachedState(searchField, getSearchFilter());
			sourceProvider.setActiveScopeId(scopeId);
			inputChanged();
			currentScope.restoreCachedState(getCommonViewer());
		} else if (currentScope != null) {
			currentScope.getInputProvider().addListener(this);
		}
		if (currentScope != null) {
			ICommandService commandService = getSite().getService(ICommandService.class);
			// Keeps the radio state of the scope command in sync with the scope actually in
			// effect.
			commandService.getCommand(SetNavigatorScopeCommand.ID).getState("org.eclipse.ui.commands.radioState").setValue(currentScope.getId());
		}
		topContainer.layout();
	}

	protected NavigatorScope getScope(String scopeId) {
		// Creates and caches a scope on first request; ids that createScope cannot handle return
		// null and are not cached.
		NavigatorScope scope = scopes.get(scopeId);
		if (scope == null) {
			scope = NavigatorScope.createScope(scopeId);
			if (scope != null)
				scopes.put(scopeId, scope);
		}
		return scope;
	}

	@Override
	public void inputChanged() {
		// Any pending load job and previous overlay content are discarded before a new input is
		// built.
		if (inputLoadingJob != null)
			inputLoadingJob.cancel();

		for (Control control : overlay.getChildren())
			control.dispose();

		// An invalid scope switches to the local scope, whose setScope calls this method again.
		if (!currentScope.isValid()) {
			setScope(LOCAL_SCOPE);
			return;
		}

		// If the provider fills the overlay, the viewer input is left unchanged and the overlay
		// replaces the tree.
		boolean hasOverlay = currentScope.getInputProvider().createOverlay(overlay);
		if (!hasOverlay) {
			// The input is derived from the search text; query-aware inputs also get the search
			// type.
			Object input = currentScope.getInputProvider().getInput(searchField.getText());
			if (input instanceof IQueryInput)
				((IQueryInput) input).setQuery(searchField.getText(), searchField.getType());
			getCommonViewer().setInput(input);
			// Inputs that report load progress get a job that tracks them.
			if (input instanceof IInputLoadProgress) {
				inputLoadingJob = new InputLoadingJob(this, (IInputLoadProgress) input);
				inputLoadingJob.schedule();
			}
		}

		setOverlayVisible(hasOverlay);
	}

	@Override
	public void itemChanged(Object element) {
		// Refreshes only the changed element rather than the whole tree.
		getCommonViewer().refresh(element);
	}

	private void setOverlayVisible(boolean visible) {
		// The overlay and the tree with its search field are mutually exclusive.
		setControlVisible(overlay, visible);
		setControlVisible(getCommonViewer().getControl(), !visible);
		setControlVisible(searchField, !visible);
		overlay.layout();
	}

	private void setControlVisible(Control control, boolean visible) {
		control.setVisible(visible);
		((GridData) control.getLayoutData()).exclude = !visible;
	}

	@SuppressWarnings("unchecked")
	protected void activateHiddenFilters() {
		// Filters that are active by default but hidden from the UI are not turned on
		// automatically here, so their ids are collected and activated explicitly.
		NavigatorFilterService filterService = (NavigatorFilterService) getNavigatorContentService().getFilterService();
		// activate filters that are active by default but not shown in the UI
		String[] ids = Arrays.stream(filterService.getVisibleFilterDescriptors())
				.filter(d -> d.isActiveByDefault() && !((CommonFilterDescriptor) d).isVisibleInUi()).map(ICommonFilterDescriptor::getId).toArray(String[]::new);
		filterService.addActiveFilterIds(ids);
		filterService.updateViewer();
	}

	protected SearchFilter getSearchFilter() {
		// Looks up the shared search filter descriptor and returns the viewer filter instance the
		// content service built for it.
		CommonFilterDescriptor searchDescriptor = CommonFilterDescriptorManager.getInstance().getFilterById(SEARCH_FILTER_ID);
		return (SearchFilter) getNavigatorContentService().getFilterService().getViewerFilter(searchDescriptor);
	}

	protected void updateSearchFilter() {
		SearchFilter filter = getSearchFilter();
		// The parents to expand are read only after the refresh has run the filter with the new
		// matcher.
		filter.setMatcher(currentScope.createMatcher(searchField));
		getCommonViewer().refresh();
		Object[] parents = filter.getParentsWithMatchingChildren().toArray();
		getCommonViewer().setExpandedElements(parents);
	}

	public boolean isFilterOn() {
		// The filter counts as on whenever the scope builds a non-null matcher from the search
		// field's current content.
		if (currentScope.createMatcher(searchField) != null)
			return true;
		return false;
	}

	class NavigatorPreviewDoubleClickListener implements IDoubleClickListener {
		@Override
		public void doubleClick(DoubleClickEvent event) {
			showPreview(true);
		}
	}

	class ImportAction extends Action {

		/**
		 * Selection captured in runWithEvent for run, then reset to null; a direct call to run
		 * therefore opens no dialog.
		 */
		private ISelection selection;

		public ImportAction() {
			// bind to the import command so its key binding triggers this action
			setActionDefinitionId(ActionFactory.IMPORT.getCommandId());
		}

		@Override
		public void runWithEvent(Event event) {
			// From a menu item, only the first selected IResource is passed on, or an empty
			// selection if none is selected; other triggers pass the full selection.
			if (event.widget instanceof MenuItem) {
				IResource resource = (IResource) SelectionUtilities.firstElement(getSite().getSelectionProvider().getSelection(), IResource.class);
				if (resource instanceof IResource)
					selection = new StructuredSelection(resource);
				else
					selection = StructuredSelection.EMPTY;
			} else {
				selection = getSite().getSelectionProvider().getSelection();
			}
			super.runWithEvent(event);
			selection = null;
		}

		@Override
		public void run() {
			if (selection instanceof IStructuredSelection) {
				WizardDialog dialog = WizardUtilities.newImportDialog(getSite().getShell(), (IStructuredSelection) selection);
				if (dialog != null)
					dialog.open();
			}
		}

	}

	public void partActivated(IWorkbenchPartReference partRef) {
		// Activating this view while its scope has become invalid falls back to the local scope.
		if (partRef.getPart(false) == this && !currentScope.isValid())
			setScope(LOCAL_SCOPE);
	}

	public void partClosed(IWorkbenchPartReference partRef) {
	}

	public void partDeactivated(IWorkbenchPartReference partRef) {
	}

	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	public void partOpened(IWorkbenchPartReference partRef) {
	}

	public void partHidden(IWorkbenchPartReference partRef) {
	}

	public void partVisible(IWorkbenchPartReference partRef) {
	}

	public void partInputChanged(IWorkbenchPartReference partRef) {
	}

	public static Navigator findNavigator() {
		IViewReference[] parts = WorkbenchUtilities.getViews(ID);
		// Returns the first open view with this id without restoring it; null if there is none or
		// it is not yet instantiated.
		return parts.length > 0 ? (Navigator) parts[0].getView(false) : null;
	}

	public ISelectionProvider getSelectionProvider() {
		return getSite().getSelectionProvider();
	}

	public void setLoadingText(String text) {
		CommonViewer v = getCommonViewer();
		// Removes the previous placeholder before adding the new one at the root; passing null
		// just clears it.
		if (loadingText != null)
			v.remove(loadingText);
		loadingText = text;
		if (loadingText != null)
			v.add(v.getInput(), loadingText);
	}

}
