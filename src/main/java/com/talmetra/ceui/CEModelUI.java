/*
 * Builds and owns the UI side of a CEModel: the constructor creates a selector, then initUI builds
 * a CEScene and a ToolDispatcher whose render unit is inserted into that scene, then derivation of
 * auto-deriving derivables is optionally queued and the object registers itself with the model.
 * Bookmarks, cameras and light state are created lazily on first request, and those getters check
 * that they run on the SWT thread. dispose drops the dispatcher and all references, clears global
 * CGA, attribute and context caches, clears the objects of every open CE3DView and detaches the
 * CGA control. The scene pulls buffer objects back from this class, and the nested view flags
 * classify scene objects by type.
 */
package com.talmetra.ceui;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.NativeRender;
import com.talmetra.cemodel.CEAttribute;
import com.talmetra.cemodel.CEBufferLayer;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.ICEModelUI;
import com.talmetra.cemodel.ICEStreetBlock;
import com.talmetra.cemodel.ICEViewshed;
import com.talmetra.cemodel.ReferenceSystemProvider;
import com.talmetra.cemodel.environment.CEDebugLayer;
import com.talmetra.cemodel.environment.CEDebugObject;
import com.talmetra.ceui.commands.ToolStateCommands;
import com.talmetra.ceui.tools.CERectangleSelectionTool;
import com.talmetra.ceui.tools.CESelector;
import com.talmetra.ceui.tools.ToolDispatcher;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.lang.cga.CGAFunctionBuiltins;
import com.talmetra.lang.cga.CGAGlobalBuildState;

import java.util.Collection;
import java.util.EnumSet;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.C3DViewFlag;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.buffers.IC3DBufferObjectProvider;
import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.state.C3DLightState;
import org.corebounce.lib3d2.ui.tools.Selector;
import org.corebounce.lib3d2.ui.tools.ToolRegistry;
import org.corebounce.lib3d2.units.C3DContextStateManager;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.ui.CBPopupSlider;
import org.corebounce.util.MemoryTrackerObject;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The environment model's UI component. 
 * 
 */
@SuppressWarnings("restriction")
public final class CEModelUI extends MemoryTrackerObject implements ICEModelUI, IC3DBufferObjectProvider {

	/**
	 * Update the 3D scene if one of the following change(s) happens
	 */
	public static final EnumSet<ChangeCore.Change> SCENE3D_CHANGED = EnumSet.of(ChangeCore.Change.ADDED, ChangeCore.Change.PRE_DELETE, ChangeCore.Change.TRANSFORMED);

	/**
	 * Set to null by dispose, after which getMemoryTrackerInfo reports the object as disposed.
	 */
	private CEModel model;
	/**
	 * Bookmarks, cameras and light state start null, are built by their getters on first use and
	 * are nulled again by dispose.
	 */
	private C3DBookmarks bookmarks;
	private C3DCameras cameras;
	private C3DLightState lightState;
	
	private CEScene scene;
	private ToolDispatcher toolDispatcher;
	private NativeRender nativeRender;
	private Selector selector;

	/**
	 * Constructor
	 */
	public CEModelUI(CEModel model, boolean regenerate) {

		// The model must be assigned before the selector and initUI run, because both are built
		// from it.
		this.model = model;
		this.selector = new CESelector(model);
		
		// Must run before the reference system is set at the end of the constructor, since that
		// call needs the toolDispatcher created here.
		initUI();

		// derivation is an optional feature
		if (regenerate) {
			regenerate();
		}
		
		// The CGA control is static and may be absent; when present it is pointed at this model,
		// and dispose later cancels its derivation and sets its model back to null.
		if (CEModel.getCGAControl() != null) {
			CEModel.getCGAControl().setModel(model);
			CGAUtilities.updateImmediateModeCachedValue();
		}
				
        model.setUI(this);

		ToolStateCommands.reset();
		
		// Resets the global reference system to the world system before handing it to the
		// dispatcher, so each new UI starts in world coordinates.
		ReferenceSystemProvider.setCurrentReferenceSystem(ReferenceSystemProvider.getWorldReferenceSystem());
		toolDispatcher.setCurrentReferenceSystem(ReferenceSystemProvider.getCurrentReferenceSystem());
	}
	
	/**
	 * Can be called again: each call replaces the scene and disposes any previous dispatcher
	 * before creating a new one, so only one dispatcher is live at a time.
	 */
	public void initUI() {
		scene = new CEScene(model, C3DContext.DEFAULT_FLAGS);
		scene.createUnits();
		scene.setBufferObjectProvider(this);

		if (toolDispatcher != null) {
			toolDispatcher.dispose();
			toolDispatcher = null;
		}
		
		// prepare 3D UI
		toolDispatcher = new ToolDispatcher(this);
		// Without inserting the dispatcher's render unit, the tools' visuals would not be drawn in
		// the scene.
		scene.insert(toolDispatcher.getRenderUnit());
		
		// default tool for all views
		toolDispatcher.initPersistentTools();
		toolDispatcher.setTool(ToolRegistry.getDefault().getTool(CERectangleSelectionTool.class));

		// the render feature is initialized after the UI
		nativeRender = (NativeRender) scene.getRenderContentUnit(NativeRender.class);
	}
	
	/**
	 * Regenerates all {@link IDerivable}s which enabled derive automatically
	 */
	public void regenerate() {
		
        // Identity semantics mean a derivable reachable from several sources is collected and
        // derived only once.
        IdentityHashSet set = new IdentityHashSet();

		// find all the derivables that should be generated automatically
		for (final CELayer layer : model.getLayers()) {
			for (ICELayerObject o : layer.getLayerObjects()) {
                if (o instanceof IDerivableSource)
                {
                    IDerivableSource derivableSource = (IDerivableSource)o;
                    for (IDerivable der : derivableSource.getDerivables(false))
                    {
                        if (der.getDeriveAutomatically())
                            set.add(der);
                    }
                }
			}
		}

		// Derivation runs asynchronously, so the constructor returns before it finishes; if no
		// derivable is marked automatic, an empty array is passed.
		CGAUtilities.deriveMultiple(Exec.ASYNC, (IDerivable[]) set.toArray(new IDerivable[set.size()]));
	}

	/**
	 * Called when this {@link CEModelUI} will not be used anymore
	 */
	public void dispose() {

		toolDispatcher.dispose();
		toolDispatcher = null;
		
		bookmarks = null;
		cameras = null;
		lightState = null;
		
		this.model = null;
		this.scene = null;
		this.nativeRender = null;
		this.selector = null;

        // The global CGA build state, context states, attribute wrapper table and cached
        // environment are shared statics, so they are cleared here to avoid keeping data from the
        // disposed model.
        CGAGlobalBuildState.getDefault().clear();
		
		// dispose all cached and transient states
		C3DContextStateManager.disposeStatesForAllContexts();
		
		// re-init util listeners
		CGAUtilities.initUtilListener();
		
		// clear the look-up table for attributes
		CEAttribute.wrapper.clear();
		
		// clear the cached environment
		CGAFunctionBuiltins._$setEnv(null);
		
		// Visits every view in every page of every workbench window; getView(false) does not
		// restore views that were never instantiated and returns null for them, which the
		// instanceof check skips.
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IViewReference viewReference : page.getViewReferences()) {
					IViewPart view = viewReference.getView(false);
					if (view instanceof CE3DView) {
						((CE3DView) view).getOnscreen().getC3DContext().clearObjects();
					}
				}
			}
		}
		
		// Any running derivation is cancelled before the model is detached from the CGA control.
		if (CEModel.getCGAControl() != null) {
			CEModel.getCGAControl().cancelDerivation();
			CEModel.getCGAControl().setModel(null);
		}
		
		// Tool state is reset both here and in the constructor, so a new UI never inherits tool
		// state from an old one.
		ToolStateCommands.reset();
	}

	/**
	 * @return the model
	 */
	public CEModel getModel() {
		return model;
	}

	/**
	 * @return the toolDispatcher
	 */
	@Override
	public ToolDispatcher getToolDispatcher() {
		return toolDispatcher;
	}

	@Override
	public C3DScene getScene() {
		return scene;
	}

	/**
	 * Get/create the bookmarks of the model
	 */
	public C3DBookmarks getBookmarks() {
		
		// Fails unless called on the SWT thread; the bookmarks are then created once and tied to
		// the model's change core and origin.
		invariant();
        
        if (this.bookmarks == null)
        {
            this.bookmarks = new C3DBookmarks(CEModelProvider.getDefault());
            this.bookmarks.setChangeCore(this.model.getChangeCore());
            this.bookmarks.SetOriginProvider(this.model);
        }

		return this.bookmarks;
	}
	
	@Override
	public final C3DCameras getCameras() {
		invariant();
		if (this.cameras == null) {
			this.cameras = new C3DCameras(CEModelProvider.getDefault());
		}
		return this.cameras;
	}

	public final C3DLightState getLightState() {
		invariant();
		if (this.lightState == null) {
			this.lightState = new C3DLightState(CEModelProvider.getDefault());
		}
		return this.lightState;
	}

	@Override
	public final NativeRender getNativeRender() {
		return this.nativeRender;
	}	

	/**
	 * Shared by the three lazy getters so that their unsynchronized null-check-then-create runs
	 * only on the SWT thread.
	 */
	private static final void invariant(){
		EXE.checkSWTThread();
	}

	@Override
	public final Selector getSelector() {
		return selector;
	}

	@Override
	public final void getBufferObjects(Collection<IC3DBufferObject> bufferObjects) {
		// Collects buffer objects from buffer, graph and debug layers in that order into the
		// caller's collection.
		getBufferObjects(bufferObjects, CEBufferLayer.TYPE);
		getBufferObjects(bufferObjects, CEGraphLayer.TYPE);
		getBufferObjects(bufferObjects, CEDebugLayer.TYPE);
	}
	
	private void getBufferObjects(Collection<IC3DBufferObject> bufferObjects, Class<? extends CELayer> layerType) {
		for (CELayer layer : model.findLayers(layerType)) {
			// Layers that need not be displayed are skipped, and only visible scene objects that
			// are buffer objects are added.
			if (layer.hasToBeDisplayed()) {
				for (IC3DObject renderObject : layer.getScene3DObjects(CELayer.ALL_VISIBLE)) {
					if (renderObject instanceof IC3DBufferObject) {
						bufferObjects.add((IC3DBufferObject) renderObject);
					}
				}
			}
		}
	}

	
	@Override
	public String getMemoryTrackerName() {
		return "CEModelUI";
	}
	
	@Override
	public String getMemoryTrackerInfo() {
		return (model == null ? "(*Disposed*)" : model.getMemoryTrackerInfo());
	}

	@Override
	public long getMemoryTrackerSize() {
		// Always reports zero, so this object adds nothing to tracked memory size.
		return 0;

	}

	@Override
	public boolean isInteractiveUpdateInProgress() {
		// True while a popup slider is being dragged or the scene holds dynamic buffer objects;
		// the null check covers the state after dispose.
		return CBPopupSlider.isSliderActive() || ((scene != null) && scene.hasDynamicBufferObjects());
	}
	
	
	// view flags -------------------------------

	/**
	 * CE env flag
	 */
	public static final class ViewFlagModels extends C3DViewFlag {
		
		/**
		 * The ID names the flag; isDependent places every DerivationContext under it.
		 */
		public static final String ID = "MODEL";
		
		@Override
		public boolean isDependent(IC3DObject object) {
			return (object instanceof DerivationContext);
		}
	}
	
	/**
	 * CE env flag
	 */
	public static final class ViewFlagInitialShapes extends C3DViewFlag {
		
		public static final String ID = "INITIAL_SHAPE";
		
		@Override
		public boolean isDependent(IC3DObject object) {
			// Every IDerivable, that is every initial shape, depends on this flag.
			return (object instanceof IDerivable);
		}
	}

	/**
	 * CE graph layer flag
	 */
	public static final class ViewFlagGraph extends C3DViewFlag {
		
		public static final String ID = "GRAPH";
		
		@Override
		public boolean isDependent(IC3DObject object) {
			// Graph edges, graph nodes, street blocks and debug objects all fall under the single
			// GRAPH flag.
			return (object instanceof CEGraphEdge) || (object instanceof CEGraphNode) || (object instanceof ICEStreetBlock) || (object instanceof CEDebugObject);
		}
	}
	
	/**
	 * CE attributes layers flag
	 */
	public static final class ViewFlagAttributeLayers extends C3DViewFlag {
		
		public static final String ID = "ATTRIBUTE";
		
		@Override
		public boolean isDependent(IC3DObject object) {
			// Any CELayer object depends on this flag.
			return (object instanceof CELayer);
		}
	}
	
	/**
	 * CE analyses flag
	 */
	public static final class ViewFlagAnalyses extends C3DViewFlag {

		public static final String ID = "ANALYSIS";

		@Override
		public boolean isDependent(IC3DObject object) {
			// Viewshed objects are the only type placed under the analysis flag.
			return (object instanceof ICEViewshed);
		}
	};
	
}
