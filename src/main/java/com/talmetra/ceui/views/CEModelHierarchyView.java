/*
 * Shows the shape tree of the derivation context being inspected in the current model as a node
 * graph in a 3D viewer, and keeps the viewer's selection in step with the model's selection.
 * createPartControlInternal builds the toolbar and viewer, then uses activeModelChangedListener to
 * attach model2tree and editObjectsChangedListener to whichever model is active. When an object
 * enters INSPECT mode, or cgaListener reports that the inspected context was derived again,
 * setInput rebuilds a GraphModel from the tree, with one GraphEdge per parent-child pair. setInput
 * carries expansion and selection over from the displayed tree by tree key. tree2model sends
 * viewer selections back to the model, and the shieldSelection counter stops the two selection
 * listeners from echoing each other.
 */
package com.talmetra.ceui.views;

import com.esri.prt.clients.ce.CGAListenerRegistry;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.ICGAListener;
import com.esri.prt.clients.ce.IShapeTree;
import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;
import com.esri.prt.clients.ce.ModelHierarchyGVNLook;
import com.esri.prt.clients.ce.NativeRender;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.cemodel.ICEActiveCEModelChangeListener;
import com.talmetra.ceui.Activator;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.commands.EditModelAlphaCommand;
import com.talmetra.ceui.commands.NavigationCommands;
import com.talmetra.ceui.tools.InspectModelTool;
import com.talmetra.cga.UIDerivationContext;
import com.talmetra.lang.cga.ShapeTreeNodeMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.editors.EditorAssociatedView;
import org.corebounce.graph.AbstractGMEdge;
import org.corebounce.graph.GInPort;
import org.corebounce.graph.GMPort;
import org.corebounce.graph.GOutPort;
import org.corebounce.graph.GVNode;
import org.corebounce.graph.GraphContentProvider;
import org.corebounce.graph.GraphModel;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.graph.IGraphModel;
import org.corebounce.graph.IGraphRenderer;
import org.corebounce.graph.IGraphViewPart;
import org.corebounce.graph.utilities.GraphUtilities;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DViewFlag;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.graph.C3DGraphViewer;
import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.state.C3DCameraStates;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.ui.RenderModeActions;
import org.corebounce.lib3d2.ui.ViewFlagAction;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.ui.BusyAnimation;
import org.corebounce.ui.HSpacer;
import org.corebounce.ui.IBusyAnimationCallback;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.IEditObjectsChangedListener.EditObjectMode;
import org.corebounce.ui.ISharedSelectionPart;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.Managed;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.ide.IDE;

/**
 * View tied to the CE model editor id; it shares selection under that same id and exposes its
 * renderer, GVNode selection and hover node through IGraphViewPart.
 */
public final class CEModelHierarchyView extends EditorAssociatedView implements ISharedSelectionPart, IGraphViewPart {
		
	public static final String ID = "com.talmetra.cityengine.views.view.cEShapeTree";

	/**
	 * One look instance is shared by every view instance, because the field is static.
	 */
	private static final ModelHierarchyGVNLook COLOR_SCHEME = new ModelHierarchyGVNLook();
		
	private final Managed<MenuManager> menuMgr = new Managed<MenuManager>();
	private C3DGraphViewer viewer;
	private RenderModeActions rma;
	private BusyAnimation busyAnimation;
	private Image defaultImage;
	/**
	 * Nesting depth of the two selection listeners. Each listener raises it on entry and lowers it
	 * in a finally block. model2tree skips writing to the viewer when the depth is above one.
	 */
	private int shieldSelection;
	
	/**
	 * Used as the viewer canvas ID and holds the fully qualified class name.
	 */
	public static String CE3D_ID =  CEModelHierarchyView.class.getName();

	public CEModelHierarchyView() {
		super(new String[] { "com.talmetra.cityengine.editors.editor.cEModel" });
		// Field initializers run before this constructor body, so cgaListener is already non-null
		// here. It is unregistered in disposeInternal.
		CGAListenerRegistry.addCGAListener(cgaListener);
	}

	@Override
	protected void createPartControlInternal(Composite parent) {
		// Uses a single-column grid: the toolbar row comes first and the viewer fills the
		// remaining space.
		GridLayout gridLayout = new GridLayout(1, false);		
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginTop = 5;
		parent.setLayout(gridLayout);
		
		ToolBarManager toolbarMgr = new ToolBarManager(SWT.RIGHT | SWT.FLAT);
		ToolBar toolbar = toolbarMgr.createControl(parent);
		GridData toolbarlayoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		toolbarlayoutData.horizontalIndent = 5;
		toolbar.setLayoutData(toolbarlayoutData);
		
		viewer = new C3DGraphViewer(parent);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		viewer.getControl().setLayoutData(layoutData);
		viewer.setColorScheme(COLOR_SCHEME);
		viewer.setContentProvider(new GraphContentProvider());
		viewer.getCanvas().setID(CE3D_ID);
		GraphUtilities.setupContextMenu(getSite(), menuMgr, viewer.getControl(), viewer.getGraphRenderer());
		rma = RenderModeActions.create(getSite(), viewer.getControl(), false, null,
				ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/modelHierarchy/CE-modelHierarchy-frame.svg"));
		rma.activateMenuActions(menuMgr.get());
		C3DContext context = viewer.getControl().getC3DContext();
		IC3DPreferencesCallback preferences = context.getPreferences();
		// The camera is keyed by the view site id and starts from the default front state. Its
		// name is then added to C3DCameras.NO_ROTATE.
		C3DCameras.Camera camera = new C3DCameras.Camera(preferences, (C3DCameraStates) preferences.getCameras(), getViewSite().getId(), C3DCameras.Defaults.Front.getState());
		camera.set(C3DCameras.Defaults.Front.getState());
		C3DCameras.NO_ROTATE.add(camera.getName());
		context.setCamera(camera);
		context.wireframeColor = new C3DColor(150, 150, 150);
		// The secondary selection wireframe colour is the primary selection colour with 0.2 added
		// to red, green and blue, and alpha left unchanged.
		context.wireframeSel2Color = context.wireframeSelColor.add(0.2f, 0.2f, 0.2f, 0f);
		context.backgroundColor = new C3DColor(0x64, 0x64, 0x64);

		// Render-mode key bindings are active only while the viewer control has focus.
		viewer.getControl().addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				rma.activateContext();
			}
			@Override
			public void focusLost(FocusEvent e) {
				rma.deactivateContext();
			}
		});
		// Keeps a private copy of the title image so the busy animation can restore it. The copy
		// is disposed in disposeInternal.
		defaultImage = new Image(Display.getDefault(), getTitleImage().getImageData());
		busyAnimation = new BusyAnimation(new IBusyAnimationCallback() {
			@Override
			public Image getNormalImage() {
				return defaultImage;
			}
			@Override
			public void setImage(Image image) {
				CEModelHierarchyView.this.setTitleImage(image);
			}
		});
		
        // Redraws the current model's scene views whenever a view-flag action changes. Nothing
        // happens when there is no current model.
        IPropertyChangeListener viewFlagListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				CEModel cem = getCurrentModel();
				if (cem != null)
					cem.getUI().getScene().redrawViews();
			}
        };

		toolbarMgr.add(InspectModelTool.contributionItem());
		toolbarMgr.add(new HSpacer());

		// The snap values match the three alpha buttons below: 0.11, 0.55 and 1.0.
		EditModelAlphaCommand.snapToAuthorizedValue(new float[] { 0.11f, 0.55f, 1.0f });
		toolbarMgr.add(EditModelAlphaCommand.contributionItem(I18N.TRANSPARENT_MODEL.value(), "/icons/modelHierarchy/CE-modelHierarchy-transparentModel.svg", 0.11f));
		toolbarMgr.add(EditModelAlphaCommand.contributionItem(I18N.TRANSLUCENT_MODEL.value(), "/icons/modelHierarchy/CE-modelHierarchy-translucentModel.svg", 0.55f));
		toolbarMgr.add(EditModelAlphaCommand.contributionItem(I18N.OPAQUE_MODEL.value(), "/icons/modelHierarchy/CE-modelHierarchy-opaqueModel.svg", 1.0f));

		toolbarMgr.add(new HSpacer());

		String currentGroup = null;
		// Adds one action per decoration except LE_SELECTION. A separator goes in only when the
		// group differs from the previous non-null group. For groups A, A, B the toolbar shows A A
		// | B, with no leading separator.
		for (NativeRender.Decorations renderMode : NativeRender.Decorations.valuesro()) {
			if (renderMode == NativeRender.Decorations.LE_SELECTION)
				continue;
			ViewFlagAction action = C3DViewFlag.getViewFlagAction(viewer.getControl().getC3DContext(), renderMode.name());
			if (!action.getGroup().equals(currentGroup) && currentGroup != null)
				toolbarMgr.add(new Separator());
			toolbarMgr.add(action);
			currentGroup = action.getGroup();
			action.addPropertyChangeListener(viewFlagListener);
		}
		

		toolbarMgr.add(new HSpacer());

		toolbarMgr.add(viewer.getControl().getRenderModeActions().getFrameActions().frameSelectionAction);
		
		toolbarMgr.add(NavigationCommands.contributionItem(I18N.ZOOM_IN.value(), "/icons/modelHierarchy/CE-modelHierarchy-zoomIn.svg", "zoomInCommand"));
		toolbarMgr.add(NavigationCommands.contributionItem(I18N.ZOOM_OUT.value(), "/icons/modelHierarchy/CE-modelHierarchy-zoomOut.svg", "zoomOutCommand"));
		toolbarMgr.update(true);

		viewer.addSelectionChangedListener(tree2model);
		viewer.addOpenListener(openListener);
		// Attaches to the model that is already active before registering for later changes.
		// Passing null as the previous model means nothing is detached.
		activeModelChangedListener.activeModelChanged(null, CEModelProvider.getDefault().getCurrentModel());	
		CEModelProvider.getDefault().addActiveCEModelChangedListener(activeModelChangedListener);
		
		// If the active model already has an edit object, the edit-object change is replayed with
		// the same mode as both old and new. An object already in INSPECT mode therefore fills the
		// graph at once.
		CEModel cEModel = CEModelProvider.getDefault().getCurrentModel();
		if (cEModel != null) {
			if (cEModel.getSelectionProvider().getEditObject() != null) {
				CESelectionProvider selProvider = cEModel.getSelectionProvider();
				editObjectsChangedListener.editObjectChanged(null, selProvider.getEditObjectMode(),
						selProvider.getEditObject(), selProvider.getEditObjectMode());
			}
		}
	}
	
	@Override
	protected void disposeInternal() {
		CGAListenerRegistry.removeCGAListener(cgaListener);
		CEModelProvider.getDefault().removeActiveCEModelChangedListener(activeModelChangedListener);
		CEModel model = getCurrentModel();
		if (model != null) {
			CESelectionProvider cEMSelProvider = model.getSelectionProvider();
			cEMSelProvider.removeSelectionChangedListener(model2tree);
			cEMSelProvider.removeEditObjectChangedListener(editObjectsChangedListener);
			Object editObject = cEMSelProvider.getEditObject();
			if (editObject != null && editObject instanceof UIDerivationContext)
				removeEdges(((UIDerivationContext) editObject).getShapeTreeRoot());
		}
		defaultImage.dispose();
		
		viewer.removeOpenListener(openListener);
		viewer.removeSelectionChangedListener(tree2model);
		viewer.dispose();
	}

	/**
	 * Part activation is ignored; the view follows the active model through
	 * activeModelChangedListener instead.
	 */
	@Override
	protected void setActivePart(IWorkbenchPart part) {
	}
	
    @Override
	public void setFocus() {
        viewer.setFocus();
    }

    @Override
	public String getSharedSelectionKey() {
    	// Same id as the editor passed to the constructor, so the view and the editor share one
    	// selection.
    	return "com.talmetra.cityengine.editors.editor.cEModel";
    }

	@Override
	public IGraphRenderer getGraphRenderer() {
		return viewer.getGraphRenderer();
	}
	
	@Override
	public Collection<GVNode> getGVNodeSelection() {
		Set<GVNode> result = new IdentityHashSet<GVNode>();
		for (Object object : viewer.getControl().getC3DContext().getSelectedObjects()) {
			if (object instanceof GVNode)
				result.add((GVNode) object);
		}
		return result;
	}
	
	@Override
	public GVNode getGVHover() {
		return viewer.getGVHover();
	}
	
	public C3DGraphViewer getViewer() {
		return viewer;
	}
	
	private static CEModel getCurrentModel() {
		return CEModelProvider.getDefault().getCurrentModel();
	}
	
	/**
	 * Rebuilds the graph for the subtree rooted at stn and keeps the user's expansion and
	 * selection. It acts only when a current model exists and its edit object is a
	 * DerivationContext in INSPECT mode. The finally block stops the busy animation and allows
	 * redraw on every early return too; a null stn returns before either step.
	 */
	private void setInput(final IShapeTree.IShapeTreeNode stn) {
		if (stn == null)
			return;
		// Clears the edges from any earlier rebuild on these same node objects, so addEdges does
		// not stack a second set.
		removeEdges(stn);
		try {
			viewer.preventRedraw();
			CEModel cEModel = CEModelProvider.getDefault().getCurrentModel();
			if (cEModel == null)
				return;
			CESelectionProvider cEMSelProvider = cEModel.getSelectionProvider();
			if (!(cEMSelProvider.getEditObject() instanceof DerivationContext) || cEMSelProvider.getEditObjectMode() != EditObjectMode.INSPECT)
				return;
			IShapeTree oldTree = ((DerivationContext) cEMSelProvider.getEditObject()).getShapeTree();
			// The model's selection is read before the viewer input is replaced.
			Set<IShapeTreeNode> oldSelection = getSelectedSTNs();
			GraphModel gm = new GraphModel();
			gm.addNodes(stn.getAllChildren(new ArrayList<IShapeTreeNode>()));
			addEdges(gm, stn);

			// Starts fresh when the viewer has no input or model, or when stn is not from the edit
			// object's current tree. Only a fresh start with nothing selected unfolds the default
			// two levels.
			if (viewer.getInput() == null
                || viewer.getGraphRenderer().getGraphModel() == null
                || stn.getShapeTree() != oldTree
				) {
				viewer.setInput(gm);
	
				if (oldSelection.isEmpty())
    				// presently unfold two levels
    				expandToLevel(stn, 2);
    		} else {
    			// Here the viewer still shows an earlier graph whose root tree is newTree. Each
    			// node of the new tree copies the expanded state and selection of its counterpart
    			// in newTree, matched by tree key.
    			Collection<IShapeTreeNode> fullSTree = stn.getAllChildren(new ArrayList<IShapeTreeNode>());
    			IShapeTree newTree = ((IShapeTreeNode) getGraphRenderer().getGraphModel().getGMRootNodes()[0]).getShapeTree();
				Set<IShapeTreeNode> expandedNodes = getExpandedNodesInNewTree(newTree, fullSTree);
				oldSelection = getSelectedNodesInNewTree(newTree, fullSTree, oldSelection);
				viewer.setInput(gm);
				for (IShapeTreeNode expandedNode : expandedNodes)
					expandToRoot(expandedNode);
	    	}
	    	
			// Expanding every ancestor makes each selected node visible in the new graph.
			for (IShapeTreeNode hierachyItem : oldSelection)
				expandToRoot(hierachyItem);

	    	// With no selection the whole graph is framed; otherwise the carried-over selection is
	    	// restored.
	    	if (oldSelection.isEmpty()) {
				viewer.setSelection(LeadStructuredSelection.EMPTY_SELECTION, false);
	    		viewer.frameAllNodes();
	    	} else {
				viewer.setSelection(new LeadStructuredSelection(oldSelection), false);
	    	}
		} finally {
			busyAnimation.done();
			viewer.allowRedraw();
		}
	}

	/**
	 * Returns the nodes of fullSTree whose counterpart in newTree has a GVNode that is not
	 * collapsed. Nodes with no such GVNode are left out.
	 */
	private Set<IShapeTreeNode> getExpandedNodesInNewTree(IShapeTree newTree, Collection<IShapeTreeNode> fullSTree) {
		Set<IShapeTreeNode> result = new IdentityHashSet<IShapeTreeNode>();
		for (IShapeTreeNode stn : fullSTree) {
			GVNode node = viewer.getGraphRenderer().getGVNode(findByTreekey(newTree, stn));
			if (node != null && !node.isCollapsed())
				result.add(stn);
		}
		return result;
	}

	/**
	 * Returns the nodes of fullSTree whose counterpart in newTree is in oldSelection. The lookup
	 * uses the equality semantics of oldSelection.
	 */
	private Set<IShapeTreeNode> getSelectedNodesInNewTree(IShapeTree newTree, Collection<IShapeTreeNode> fullSTree, Set<IShapeTreeNode> oldSelection) {
		Set<IShapeTreeNode> result = new IdentityHashSet<IShapeTreeNode>();
		for (IShapeTreeNode stn : fullSTree) {
			if (oldSelection.contains(findByTreekey(newTree, stn)))
				result.add(stn);
		}
		return result;
	}

	private IShapeTreeNode findByTreekey(IShapeTree newTree, IShapeTreeNode stn) {
		// Within the same tree the node is its own counterpart; otherwise the node with the same
		// tree key in newTree is looked up.
		if (newTree == stn.getShapeTree())
			return stn;
		return newTree.getFromTreekey(stn.getTreeKey());
	}

	/**
	 * Marks nodes visible and expands every node above the given depth. For level 2, the root and
	 * its children end up expanded and the grandchildren visible but collapsed; recursion stops at
	 * -1. A node with no GVNode leaves its whole subtree untouched.
	 */
	private void expandToLevel(IShapeTreeNode stn, int level) {
		GVNode node = findGVNode(stn);
		if (node != null && level >= 0) {
			node.setVisible(level >= 0);
			node.setCollapsed(level <= 0);
			for (IShapeTreeNode child : stn.getChildren())
				expandToLevel(child, level - 1);
		}
	}

	/**
	 * Walks up the parents, making each collapsed node visible and expanded. It stops at the first
	 * node that is already expanded or has no GVNode.
	 */
	private void expandToRoot(IShapeTreeNode stn) {
		if (stn == null)
			return;
		GVNode node = findGVNode(stn);
		if (node != null && node.isCollapsed()) {
			node.setVisible(true);
			node.setCollapsed(false);
			expandToRoot(stn.getParent());
		}
	}

	private GVNode findGVNode(IShapeTreeNode stn) {
		// Tries a direct lookup first. Otherwise it maps stn by tree key into the tree of the
		// first GV root node, so a node from another derivation still finds its displayed
		// counterpart.
		GVNode node = viewer.getGraphRenderer().getGVNode(stn);
		if (node != null)
			return node;
		GVNode[] gvRootNodes = viewer.getGraphRenderer().getGVRootNodes();
		if (gvRootNodes != null && gvRootNodes.length > 0 && gvRootNodes[0].getGMNode() instanceof IShapeTreeNode) {
			IShapeTree tree = ((IShapeTreeNode) gvRootNodes[0].getGMNode()).getShapeTree();
			return viewer.getGraphRenderer().getGVNode(findByTreekey(tree, stn));
		}
		return null;
	}

	/**
	 * Needs a current model, because the result of getCurrentModel is used without a null check.
	 * setInput checks this before calling it.
	 */
	private static Set<IShapeTreeNode> getSelectedSTNs() {
		Set<IShapeTreeNode> shapeTreeSelection = new HashSet<>();
		for (Object obj : getCurrentModel().getSelectionProvider().getSelectedObjectsSet()) {
			if (obj instanceof IShapeTree.IShapeTreeNode)
				shapeTreeSelection.add((IShapeTree.IShapeTreeNode) obj);
		}
		return shapeTreeSelection;
	}

	/**
	 * Adds all edges from a node to its children before recursing into them. With root→{a,b} and
	 * a→{c}, the edges are added as root→a, root→b, then a→c.
	 */
	private static void addEdges(IGraphModel gm, IShapeTree.IShapeTreeNode stn) {
		Collection<IShapeTreeNode> children = stn.getChildren();
		for (IShapeTreeNode child : children)
			gm.addEdges(new IGMEdge[] { new GraphEdge(stn, child) });
			
		for (IShapeTreeNode child : children) {
			addEdges(gm, child);
		}
	}

	/**
	 * Removes every in and out edge on every node of the subtree. A null node is ignored.
	 */
	private static void removeEdges(IShapeTree.IShapeTreeNode node) {
		if (node == null)
			return;
		for (IGMEdge edge : node.getOut())
			node.removeOut(edge);
		for (IGMEdge edge : node.getIn())
			node.removeIn(edge);
		for (IShapeTreeNode child : node.getChildren()) {
			removeEdges(child);
		}
	}
	
	/**
	 * Returns the first selected shape tree node whose rule file is a CGA or VCGA file, or null
	 * when there is none.
	 */
	private static IShapeTreeNode getShapeTreeNodeWithCGARuleFromSelection(ISelection selection) {
		for (Object object : SelectionUtilities.elements(selection)) {
			if (object instanceof IShapeTree.IShapeTreeNode) {
				XFile file = ShapeTreeNodeMarker.getRuleFile((IShapeTreeNode) object);
				if (RuleFile.isCGAFile(file) || RuleFile.isVCGAFile(file))
					return (IShapeTreeNode) object;
			}
		}
		return null;
	}

	/**
	 * Mirrors model selection into the viewer. The counter is raised before the early returns so
	 * the finally block always balances it. Selected nodes are expanded to the root even when the
	 * counter blocks the write. If a viewer click goes through tree2model (depth 1) and the model
	 * notifies synchronously, this call sees depth 2 and does not push the selection back.
	 */
	private final ISelectionChangedListener model2tree = new ISelectionChangedListener() {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			viewer.preventRedraw();
			try {
				shieldSelection++;
				CEModel cEModel = CEModelProvider.getDefault().getCurrentModel();
				if (cEModel == null)
					return;
				CESelectionProvider cEMSelProvider = cEModel.getSelectionProvider();
				if (!(cEMSelProvider.getEditObject() instanceof DerivationContext) || cEMSelProvider.getEditObjectMode() != EditObjectMode.INSPECT)
					return;
				Set<IShapeTreeNode> selStn = new IdentityHashSet<>();
				for (Object element : SelectionUtilities.elements(event)) {
					if (element instanceof IShapeTreeNode)
						selStn.add((IShapeTreeNode) element);
				}
				for (IShapeTreeNode shapeTreeNode : selStn) {
					expandToRoot(shapeTreeNode);
				}
				
				if (shieldSelection > 1)
					return;
				viewer.setSelection(new LeadStructuredSelection(selStn), true);
			} finally {
				shieldSelection--;
				viewer.allowRedraw();
			}
		}
	};
	
	/**
	 * Replaces only the shape-tree part of the model selection with the viewer's selection and
	 * keeps every other object. For example, a model selection of shape S plus node n1, followed
	 * by a viewer pick of n2, becomes S plus n2.
	 */
	private final ISelectionChangedListener tree2model = new ISelectionChangedListener() {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			final CEModel cEModel = CEModelProvider.getDefault().getCurrentModel();
			if (cEModel == null)
				return;
			IdentityHashSet<Object> selection = new IdentityHashSet<>();
			for (Object o : cEModel.getSelectionProvider().getSelectedObjects())
				if (!(o instanceof IShapeTreeNode))
					selection.add(o);
			CollectionUtilities.addAll(selection, SelectionUtilities.elements(event.getSelection()));
			try {
				shieldSelection++;
				cEModel.getSelectionProvider().setSelection(new LeadStructuredSelection(selection));
			} finally {
				shieldSelection--;
			}
		}
	};
	
	/**
	 * On open, shows the rule file of the first CGA-backed selected node in an editor through a
	 * ShapeTreeNodeMarker, without activating that editor. Any exception is shown in an error
	 * dialog.
	 */
	private final IOpenListener openListener = new IOpenListener() {
		@Override
		public void open(OpenEvent event) {
			IShapeTreeNode stn = getShapeTreeNodeWithCGARuleFromSelection(event.getSelection());
			if (stn != null) {
				try {
					XFile file = ShapeTreeNodeMarker.getRuleFile(stn); 
					IDE.openEditor(WorkbenchUtilities.getActivePage(),
							new ShapeTreeNodeMarker(stn, file), false);
				} catch (Exception e) {
					MessageDialog.openError(getSite().getShell(), I18N.ERROR_V2.value(), String.valueOf(e));
				}
			}
		}
	};
	
	/**
	 * Reacts only when INSPECT is entered or left. Entering with a rendered UIDerivationContext
	 * fills the graph, or starts the busy animation until a tree root exists; setInput stops the
	 * animation later. Any other transition that involves INSPECT clears the viewer.
	 */
	private final IEditObjectsChangedListener editObjectsChangedListener = new IEditObjectsChangedListener() {
		@Override
		public void editObjectChanged(Object previousObject, EditObjectMode previousMode, Object newObject, EditObjectMode newMode) {
			if (previousMode == EditObjectMode.INSPECT || newMode == EditObjectMode.INSPECT) {
				if (newObject instanceof UIDerivationContext && newMode == EditObjectMode.INSPECT) {
					DerivationContext dc = (DerivationContext) newObject;
					if (!dc.hasRenderHandle())
						return;
					IShapeTree.IShapeTreeNode stn = dc.getShapeTreeRoot();
					if (stn != null)
						setInput(stn);								
					else
						busyAnimation.beginTask();
				} else {
					viewer.setInput(null);
				}
			}			
		}
	};

	/**
	 * Moves both listeners from the old model's selection provider to the new one. Either model
	 * may be null.
	 */
	private final ICEActiveCEModelChangeListener activeModelChangedListener = new ICEActiveCEModelChangeListener() {
		@Override
		public void activeModelChanged(CEModel previousCEM, CEModel newCEM) {
			if (previousCEM != null) {
				CESelectionProvider cESP = previousCEM.getSelectionProvider();
				cESP.removeSelectionChangedListener(model2tree);
				cESP.removeEditObjectChangedListener(editObjectsChangedListener);				
			}
			if (newCEM != null) {
				CESelectionProvider cESP = newCEM.getSelectionProvider();
				cESP.addSelectionChangedListener(model2tree);
				cESP.addEditObjectChangedListener(editObjectsChangedListener);				
			}
		}
	};
	
	/**
	 * Of the three callbacks, only derivedOnSWTThread acts. It rebuilds the graph when the changed
	 * set holds the edit object that is currently inspected.
	 */
	private final ICGAListener cgaListener = new ICGAListener() {
		@Override
		public void disposed(Collection<DerivationContext> disposedCtxs) {
		}
		@Override
		public void setReports(Set<DerivationContext> changed) {
		}
		@Override
		public void derivedOnSWTThread(Set<DerivationContext> changed) {
			CEModel cEModel = getCurrentModel();
			if (cEModel == null)
				return;
			CESelectionProvider cEMSelProvider = cEModel.getSelectionProvider();			
			if (!(cEMSelProvider.getEditObject() instanceof DerivationContext) || cEMSelProvider.getEditObjectMode() != EditObjectMode.INSPECT)
				return;
			if (changed.contains(cEMSelProvider.getEditObject()))
				setInput(((DerivationContext) cEMSelProvider.getEditObject()).getShapeTreeRoot());
		}
	};

	/**
	 * Parent-to-child edge. Every edge leaving a node shares one out-port at (1, 0.5, 0), and
	 * every edge entering a node shares one in-port at (0, 0.5, 0). Ports are cached in static
	 * weak maps shared by all views, so an entry goes away once its node is no longer strongly
	 * reachable.
	 */
	public final static class GraphEdge extends AbstractGMEdge {
		private static Map<IGMNode, GMPort> nodein2port = new WeakHashMap<IGMNode, GMPort>();
		private static Map<IGMNode, GMPort> nodeout2port = new WeakHashMap<IGMNode, GMPort>();
		
		public GraphEdge(IShapeTree.IShapeTreeNode start, IShapeTree.IShapeTreeNode end) {
			super(start, end);
		}

		private static GMPort getDefaultPort(Map<IGMNode, GMPort> map, IGMNode node) {
			GMPort defaultPort = map.get(node);
			if (defaultPort == null) {
				// Which map was passed decides the port type: nodein2port makes a GInPort, and any
				// other map makes a GOutPort.
				defaultPort = (map == nodein2port) ? new GInPort(0, 0.5f, 0) : new GOutPort(1f, 0.5f, 0);
				map.put(node, defaultPort);				
			}
			return defaultPort;
		}
		@Override
		public GMPort getFromPort() {
			return getDefaultPort(nodeout2port, getFromGMNode());
		}
		@Override
		public GMPort getToPort() {
			return getDefaultPort(nodein2port, getToGMNode());
		}
		@Override
		public IShapeTree.IShapeTreeNode getToGMNode() {
			return (IShapeTree.IShapeTreeNode) super.getToGMNode();
		}
	}

	/**
	 * View flag that reports no object as dependent.
	 */
	public final static class VFShapeTree extends C3DViewFlag {
		@Override
		public boolean isDependent(IC3DObject object) {
			return false;
		}
	}
}
