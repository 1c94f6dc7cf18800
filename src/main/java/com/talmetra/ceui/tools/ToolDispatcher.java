/*
 * Specialises the 3D tool dispatcher for a CE model. It registers itself with the model as a model
 * listener and as a change unit for scene changes, and it builds and later disposes the snapper
 * and rotate snapper on the model's first guide layer. Tool actions are wrapped so model
 * relocation stays blocked from a Begin until a finished End. Selection changes for subtract and
 * invert also pull in each object's paired derivation context or derivable, and double clicks
 * either frame geometry or open CGA rule files. A current reference system is switched between two
 * remembered values, depending on whether exactly one component object is selected.
 */
package com.talmetra.ceui.tools;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.cemodel.ICEModelListener;
import com.talmetra.cemodel.ICEModelUI;
import com.talmetra.cemodel.ReferenceSystem;
import com.talmetra.cemodel.ReferenceSystemProvider;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.ceui.CEModelUI;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.cga.UIDerivationContext;
import com.talmetra.lang.cga.ShapeTreeNodeMarker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.C3DUtilities;
import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DTerrain;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.corebounce.lib3d2.ui.tools.NavigationFlyTool;
import org.corebounce.lib3d2.ui.tools.NavigationRotateTool;
import org.corebounce.lib3d2.ui.tools.NavigationTrackTool;
import org.corebounce.lib3d2.ui.tools.NavigationZoomTool;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.ui.tools.ToolRegistry;
import org.corebounce.lib3d2.ui3d.UI3DRoot;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.ITarget;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.ui.ide.IDE;

public class ToolDispatcher
     extends AdvancedToolDispatcher<CEModel>
    implements ICEModelListener, IChangeUnit<CEModel>
{
    private CESnapper snapper;
    /**
     * Both snappers are created in the constructor and replaced by the result of tryDispose in
     * dispose.
     */
    private CERotateSnapper rotateSnapper;

    // reference systems remembered for component and object selections
    private ReferenceSystem referenceSystemOverideCompSel = ReferenceSystemProvider.getObjectReferenceSystem();
    /**
     * Defaults: a single component selection starts with the object reference system, and any
     * other selection starts with the world one. setCurrentReferenceSystem overwrites whichever of
     * the two matches the selection at that moment.
     */
    private ReferenceSystem referenceSystemOverideObjSel  = ReferenceSystemProvider.getWorldReferenceSystem();

    // general crs
    private ReferenceSystem currentReferenceSystem = ReferenceSystemProvider.getWorldReferenceSystem();
    
    /**
     * Expects the model to hold at least one CEGuideLayer; the cast and get(0) take the first
     * layer found for both snappers.
     */
    public ToolDispatcher(CEModelUI ui_)
    {
        super(ui_.getModel(), ui_);

        UI3DRoot ui3dRoot = new UI3DRoot();
        // The render unit is initialised with a fresh UI3DRoot before the snappers exist.
        initRenderUnit(ui_.getScene(), ui3dRoot);
        
        // create snappers on the first guide layer
        CEGuideLayer guideLayer = (CEGuideLayer) getModel().findLayers(CEGuideLayer.class).get(0);
        
        // snapping
        snapper       = new CESnapper        (guideLayer);
        rotateSnapper = new CERotateSnapper  (guideLayer);
    }
    
    /**
     * Init persistent tools (i.e. add all tools that can be persistent to current tools).
     */
    public void initPersistentTools()
    {
        // current
        ITool highestPriorityTool = getHighestPriorityTool();
        
        // load all registered tools
        for(ITool tool : ToolRegistry.getDefault().getTools())
        {
            // reset state
            tool.setPersistence(ITool.PersistenceState.UNKNOWN);
            
            // if persistent
            if (tool.isPersistent())
            {
                // is allowed?
                if (null == highestPriorityTool || highestPriorityTool.allowPersistent(tool))
                {
                    // The highest priority tool is read once, before the loop, so tools added here
                    // don't change which tool decides permission. Persistent tools it refuses are
                    // neither added nor removed.
                    addOrRemoveToolById(tool.getId(), true);
                }
                else
                {
                    // we don't init or remove
                }
            }
        }
    }
    
    @Override
    public void runDoubleClickAction(Vector3Df projOnPlane, IC3DObject object)
    {
        // Without a 3D context nothing happens, and a null projected point also leaves the view
        // unchanged.
        if (null == getC3DContext())
            return;
        
        if (null != projOnPlane)
        {
            // A miss or a terrain hit frames the terrain around the projected point, with 300.0f
            // as the second argument.
            if (null == object || object instanceof IC3DTerrain)
            {
                // frame point
                getC3DContext().frameTerrain(projOnPlane, 300.0f);
            }
            else
            {
                // selection provider
                CESelectionProvider selectionProvider = getModel().getSelectionProvider();
                
                // partial frame?
                if (    selectionProvider.getEditObjectMode() == IEditObjectsChangedListener.EditObjectMode.LOCALEDITS &&
                        null != selectionProvider.getLocalEdits() && 
                        null != object &&
                        object instanceof IShapeTree.IShapeTreeNode)
                {
                    // keys
                    final IShapeTree.IShapeTreeNode intersectedNode = (IShapeTree.IShapeTreeNode) object;                    
                    
                    // get shape tree
                    IShapeTree shapeTree = intersectedNode.getShapeTree();
                    
                    // update bb
                    List bbToFrame = new ArrayList<>();
                    
                    // Each selected leaf key is looked up in the shape tree of the node that was
                    // hit. Keys not found there are skipped, so the list passed to frame can end
                    // up empty.
                    for(String key : selectionProvider.getLocalEdits().getSelectedLeafes())
                    {
                        // look up selected leaf
                        IShapeTree.IShapeTreeNode node = shapeTree.getFromTreekey(key);                        
                        if (null != node)
                            bbToFrame.add(node.getBoundingBox());
                    }
                    
                    // frame selection                
                    getC3DContext().frame(bbToFrame);
                }
                else
                {
                    // use generic frame
                    getC3DContext().frame(Collections.singleton(object.getBoundingBox()));
                }
            }
        }
    }

    /**
     * Registers for SCENE3D_CHANGED only and returns the model's own selection provider, so
     * selection comes from the model and not from the base class.
     */
    @Override
    protected ISelectionProvider initSelectionProviderAndListeners(CEModel model)
    {
        model.addModelListener(this);
        model.getChangeCore().insert(this, CEModelUI.SCENE3D_CHANGED);
        
        return getSelectionProvider();
    }

    /**
     * Undoes both registrations and also detaches this as a selection listener on the model's
     * selection provider.
     */
    protected void removeListeners()
    {
        getModel().removeModelListener(this);
        getModel().getChangeCore().remove(this);
        getModel().getSelectionProvider().removeSelectionChangedListener(this);
    }

    /**
     * Relocation is blocked before the base class sees the first press and re-enabled after it
     * handles the end. An End whose options are not finished leaves relocation blocked until a
     * later finished End. If the base dispatch throws, allowRelocate is skipped.
     */
    @Override
    public void dispatch(ITargetToolDispatcher.ToolAction toolAction, UIVector uiVector, ITarget.IToolOptions options)
    {
        // block relocate on begin (i.e. first mouse press)
        if (toolAction == ITargetToolDispatcher.ToolAction.Begin)
            getModel().preventRelocate();
            
        // pass
        super.dispatch(toolAction, uiVector, options);
            
        // on end
        if (toolAction == ITargetToolDispatcher.ToolAction.End && options.isFinished())
            getModel().allowRelocate(true);
    }

    /**
     * For SUBTRACT and INVERT, the objects are collected in an identity set together with their
     * paired context or derivable, so both halves of a pair are removed or inverted together. If
     * nothing is collected, the base class isn't called at all. Other modes pass the objects
     * through unchanged.
     */
    @Override
    public void setModelSelection(Collection<?> objects, ITarget.SelectionMode mode)
    {
        // for derivation context selection
        if (    mode == ITarget.SelectionMode.SUBTRACT ||
                mode == ITarget.SelectionMode.INVERT)
        {
            // convert
            Set<Object> elements = new IdentityHashSet<Object>();
            
            // put all
            for(Object object : objects)
            {
                // add
                elements.add(object);
                
                // add derivable if context
                if (object instanceof UIDerivationContext)
                {
                    // A UIDerivationContext contributes its derivable as well.
                    elements.add(((UIDerivationContext)object).getDerivable());
                }
                // as well as context from derivable
                else if (object instanceof IDerivable)
                {
                    DerivationContext context = ((IDerivable)object).getDerivationContext();
                    // A derivable without a derivation context adds only itself.
                    if (null != context)
                    {
                        elements.add(context);
                    }
                }
            }
            
            // forward
            if (!elements.isEmpty())
            {
                // pass
                super.setModelSelection(elements, mode);
            }
        }
        else
        {
            // pass
            super.setModelSelection(objects, mode);
        }

        // cope with double click
        if (    isSelectionToolActive() &&
                getOptions().isDoubleClick() &&
                null != getC3DContext() &&
                getC3DContext().renderHost instanceof C3DOnscreen)
        {
            // handle open
            
            // find first selected rule file node
            IShapeTree.IShapeTreeNode ruleFileNode = null;
            // Searches the caller's original objects, not the expanded set, and takes the first
            // shape tree node in iteration order.
            for(Object object : objects)
            {
                if (object instanceof IShapeTree.IShapeTreeNode)
                {
                    ruleFileNode = (IShapeTree.IShapeTreeNode) object;
                    break;
                }
            }
            
            // if found
            if (null != ruleFileNode)
            {
                // Opens an editor only for CGA or VCGA rule files; any other file is ignored
                // without a message.
                try
                {
                    // get file
                    XFile ruleFile = ShapeTreeNodeMarker.getRuleFile(ruleFileNode);
                    
                    // if rule file
                    if (    RuleFile.isCGAFile(ruleFile) ||
                            RuleFile.isVCGAFile(ruleFile))
                        IDE.openEditor(
                                WorkbenchUtilities.getActivePage(),
                                new ShapeTreeNodeMarker(ruleFileNode, ruleFile),
                                true);
                }
                catch (Exception e)
                {
                    // Any exception from resolving the file or opening the editor is shown to the
                    // user as its string form in an error dialog.
                    MessageDialog.openError(WorkbenchUtilities.getActiveShell(), I18N.ERROR_V2.value(), String.valueOf(e));
                }
            }
        }
    }

    /**
     * @return <code>true</code> if only persistent tools are active and one of them is a selection tool
     */
    public final boolean isSelectionToolActive()
    {
        // assume selection tools only and active?
        boolean anyActive = false;
        
        // check
        for(AbstractToolDispatcher.ToolEntry entry : currentTools)
        {
            // check persistence
            if (!entry.getTool().isPersistent())
                return false;
            
            // selection tool?
            if (entry.getTool() instanceof CERectangleSelectionTool)
            {
                // No early return here, because a non-persistent tool later in the list must still
                // turn the result false. An empty currentTools list gives false.
                anyActive = true;
            }
        }
        
        return anyActive;    
    }

    @Override
    public ISelectionProvider getSelectionProvider()
    {
        return getModel().getSelectionProvider();
    }

    protected void setViewCursor(Cursor cursor)
    {
        // pass
        for(CE3DView view : (CE3DView[]) WorkbenchUtilities.getViews(CE3DView.class, false))
        {
            // Views whose cursor is the no-cursor, and views with drag and drop active, keep their
            // current cursor.
            if (    view.getOnscreen().getCursor() != SWTUtilities.getNoCursor() &&
                    !view.isDNDActive())
                view.getOnscreen().setCursor(cursor);
        }
    }

    /**
     * Returns null after dispose if tryDispose returned null.
     */
    @Override
    public CESnapper getSnapper()
    {
        return snapper;
    }
    
    @Override
    public CERotateSnapper getRotateSnapper()
    {
        return rotateSnapper;
    }

    @Override
    protected void addSuggestedTool(ITarget.SuggestedTool suggestedTool)
    {
        // null check
        if (null == suggestedTool)
            return;
        
        // to add
        ITool toAdd = null;
        
        // handle if
        switch (suggestedTool)
        {
            // Only the four navigation suggestions map to registered tools here.
            case NAV_TRACK  : toAdd = ToolRegistry.getDefault().getTool(NavigationTrackTool .class); break;
            case NAV_ROTATE : toAdd = ToolRegistry.getDefault().getTool(NavigationRotateTool.class); break;
            case NAV_ZOOM   : toAdd = ToolRegistry.getDefault().getTool(NavigationZoomTool  .class); break;
            case NAV_FLY    : toAdd = ToolRegistry.getDefault().getTool(NavigationFlyTool   .class); break;
            default         : break;
        }
        
        // add?
        if (null != toAdd)
        {
            // The tool is added with 30 as the second argument. An unregistered navigation tool,
            // where getTool returns null, falls through to the base class like any other
            // suggestion.
            addTool(toAdd, 30);
        }
        else
            // pass
            super.addSuggestedTool(suggestedTool);
    }
    
    /** Get the current tool dispatcher.
     * @return {@link ToolDispatcher} or <code>null</code>.
     */
    public static ToolDispatcher getToolDispatcher()
    {
        // model
        CEModel activeCEModel = CEModelProvider.getDefault().getCurrentModel();
        // Returns null when no model is current or the model has no UI. The cast fails if the UI
        // holds a dispatcher of another type.
        if (null == activeCEModel)
            return null;
        
        // get from my model
        ICEModelUI ui = activeCEModel.getUI();
        if (null == ui)
            return null;
        
        // down cast properly
        return (ToolDispatcher)ui.getToolDispatcher();        
    }

    public void dataStoreChanged(CEModel model, Object changeFile)
    {
        // ignore
    }

    public void preferencesChanged(CEModel model, Object changePref)
    {
        // ignore
    }

    /**
     * Every reference system is shifted by the same offset before the views are refreshed, so they
     * stay aligned with the moved model.
     */
    public void modelRelocated(
            double modelRelocatedX,
            double modelRelocatedY,
            double modelRelocatedZ)
    {
        // pass
        ReferenceSystemProvider.relocateAllCRSs(modelRelocatedX, modelRelocatedY, modelRelocatedZ);
        refreshAll();
    }

    @Override
    public boolean addChange(
            ChangeCore.Change change,
            CEModel model,
            Object key,
            Collection<?> elements)
    {
        // No change is recorded here; the refresh is done once, in commitChanges.
        return true;
    }

    public void commitChanges()
    {
        // check
        if (false == shieldUpdates)
        {
            // While shieldUpdates is true, committed changes cause no refresh.
            refreshAll();
        }
    }
   
    @Override
    public void dispose()
    {
        // pass
        super.dispose();
        
        // dispose
        snapper        = (CESnapper)       C3DUtilities.tryDispose(snapper      );
        // The base class is disposed first, then both snappers.
        rotateSnapper  = (CERotateSnapper) C3DUtilities.tryDispose(rotateSnapper);
    }
    
    /**
     * @param selection the selection to check
     * @return <code>true</code> if exactly one component object is selected
     */
    private static boolean isSingleComponentSelection(ISelection selection)
    {
        Set<?> elements  = SelectionUtilities.elements(selection);
        
        // An empty selection, or one with two or more elements, gives false, even if every element
        // is a component object.
        if (    elements.size() == 1 &&
                elements.iterator().next() instanceof IC3DComponentObject)
            return true;
        else
            return false;
    }

    /**
     * The reference system is switched before the base class handles the event. For example,
     * picking a local system while one component is selected stores it in the component slot;
     * selecting two objects afterwards switches back to the object slot's value.
     */
    @Override
    public void selectionChanged(SelectionChangedEvent event)
    {
        // if
        if (isSingleComponentSelection(event.getSelection()))
        {
            // force
            currentReferenceSystem = referenceSystemOverideCompSel;            
        }
        else
        {
            // force
            currentReferenceSystem = referenceSystemOverideObjSel;            
        }
        
        // pass...
        super.selectionChanged(event);
    }
    
    /** Get current reference system.
     *  @return the current {@link ReferenceSystem}
     */
    public ReferenceSystem getCurrentReferenceSystem()
    {
        return currentReferenceSystem;
    }
    
    /*
     * @param newCurrentCRS
     * @return if shoudlResetReposition
     */
    private boolean shouldResetRepositionOfCRS(ReferenceSystem newCurrentCRS)
    {
        // Gives true only when both systems are non-null, are different instances, both have
        // names, and the names differ. Two distinct instances with equal names, or an unnamed one,
        // give false.
        if (    null != currentReferenceSystem &&
                currentReferenceSystem != newCurrentCRS &&
                null != newCurrentCRS)
        {
            // if not null
            if (    currentReferenceSystem.getName() != null &&
                    newCurrentCRS.getName() != null)
                // compare by name
                return !currentReferenceSystem.getName().equals(newCurrentCRS.getName());
            else
                return false;
        }
        else
            return false;
    }
    
    /**
     * Sets the current reference system
     * @param currentReferenceSystem the referenceSystem to set
     */
    public void setCurrentReferenceSystem(ReferenceSystem currentReferenceSystem)
    {
        // if changed, reset reposition
        if (shouldResetRepositionOfCRS(currentReferenceSystem))
        {
            // reset
            this.currentReferenceSystem.resetReposition();
            // The outgoing system is reset first, then all systems known to the provider.
            ReferenceSystemProvider.resetRepositionAllCRSs();
        }
        
        // Stored even when null.
        this.currentReferenceSystem = currentReferenceSystem;
        
        // only one component selected --> use CRS directly
        if (!getSelectionProvider().getSelection().isEmpty())
        {
            // The remembered slot follows the selection at call time: a single component object
            // sets the component slot, anything else sets the object slot.
            if (isSingleComponentSelection(getSelectionProvider().getSelection()) )
            {
                // set
                referenceSystemOverideCompSel = currentReferenceSystem;
            }
            else
            {
                // set
                referenceSystemOverideObjSel = currentReferenceSystem;
            }
        }
    }

    public void save(CEModel model)
    {
        // ignore
    }
    
    @Override
    public ITarget.SpecialSelectionMode getSpecialSelectionMode()
    {
        // LOCALEDITS maps to SPECIAL and INSPECT maps to OVERRIDE; any other edit mode defers to
        // the base class.
        if (getModel().getSelectionProvider().getEditObjectMode() == IEditObjectsChangedListener.EditObjectMode.LOCALEDITS)
            return ITarget.SpecialSelectionMode.SPECIAL;
        else if (getModel().getSelectionProvider().getEditObjectMode() == 
            IEditObjectsChangedListener.EditObjectMode.INSPECT)
            return ITarget.SpecialSelectionMode.OVERRIDE;
        else // standard
            return super.getSpecialSelectionMode();
    }

    @Override
    public ToolCursor getSelectionCursor(ITarget.SelectionMode mode)
    {
       // In override (inspect) mode the inspect cursor is used whatever selection mode is asked
       // for.
       if (getSpecialSelectionMode() == ITarget.SpecialSelectionMode.OVERRIDE)
       {
           return ToolCursor.SELECTION_INSPECT;
       }
       else // standard
           return super.getSelectionCursor(mode);
    }
    
    /**
     * userSetTool is cleared first, so a null tool or a repeated edit-mode tool leaves it null. It
     * is set only after the base setTool and initPersistentTools have run.
     */
    @Override
    public void setTool(ITool tool)
    {
        // RESET BEFORE
        userSetTool = null;
        
        // catch null
        if (null == tool)
            return;
       
        // catch double set of EditModeTool
        if (isToolInUse(tool) && (tool instanceof AbstractEditModeTool) )
            return;
           
        // pass...
        super.setTool(tool);
        
        // initialize persistent tools as well
        initPersistentTools();
        
        // ... AFTER pass!!
        userSetTool = tool;
    }
}
