/*
 * Base for transform tools on a CEModel. It builds a MutableObjectsState from the current
 * selection, then routes pointer gestures either to the inherited transform handles or, in
 * reposition mode, to a RepositionTransformTool that moves reference systems. It also supplies the
 * option rows for the reference-system combo, the reposition toggle, the transform-individually
 * toggle, the coordinates row and the snapping toggle. A normal gesture runs begin, then drag
 * (dynamic buffers, doTransform, state.dodo), then end (static buffers, commitTransform, refresh).
 * The fields curSelection, snappingEnabled and transformIndividually are static, so every instance
 * shares them.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.cemodel.ReferenceSystem;
import com.talmetra.cemodel.ReferenceSystemProvider;
import com.talmetra.ceui.I18N;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.FloatList;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.inspectors.TabbedInspector;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.IC3DVertexProvider;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DBufferObject;
import org.corebounce.lib3d2.trans.IC3DBasisProvider;
import org.corebounce.lib3d2.ui.tools.AbstractTransformTool;
import org.corebounce.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.ui3d.UI3DAffineTransformComponent;
import org.corebounce.lib3d2.ui3d.UI3DRoot;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.IDisposable;
import org.corebounce.ui.CBCombo;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.hid.ITargetToolDispatcher;
import org.corebounce.ui.hid.IToolKeyFilter;
import org.corebounce.ui.hid.IToolOptionRow;
import org.corebounce.ui.hid.ToolOptionRow;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.KeyEvent;

/**
 * Abstract transformation tool common operations for dragging, enabling snapping, etc.
 */
public abstract class CEAbstractTransformTool extends AbstractTransformTool<CEModel>implements IToolKeyFilter {
    /** The coordinates value tool option id. */
    public static final String COORDINATES_VALUE_TOOL_OPTION_ID = "coordinatesValue";
    /** The transform individually tool option id. */
    public static final String TRANSFORM_INDIVIDUALLY_TOOL_OPTION_ID = "transformIndividually";
    /** The adjust position and orientation tool option id. */
    public static final String ADJUST_POSITION_AND_ORIENTATION_TOOL_OPTION_ID = "adjustPositionAndOrientation";
    /**
     * Key for the reposition toggle. The same char is the row's displayed shortcut, and
     * filterKeyEvent compares it against the key code when no modifier is held.
     */
    private static final char ADJUST_POSITION_AND_ORIENTATION_SHORTCUT = 'o';
    /** The snapping toggle tool option id. */
    public static final String SNAPPING_TOGGLE_TOOL_OPTION_ID = "snappingToggle";
    /** The combo to choose CRSs/CRS sets. */
    public static final String CRS_COMBO_TOOL_OPTION_ID = "crsSetsCombo";

    /** Specifies whether a drag is currently active. */
    protected boolean isInDragState = false;
    /**
     * Specifies whether the reposition is currently active (while reposition is active, the object(s) can't be
     * transformed).
     */
    protected boolean repositionMode = false;

    /** The tool used to reposition and select Reference Systems. */
    protected RepositionTransformTool repositionTool = null;

    /** Tool options that should be updated when reposition is enabled/disabled. */
    protected ArrayList<IToolOptionRow> toolOptionsToUpdate = new ArrayList<IToolOptionRow>();

    /** The current selection. */
    private static ISelection curSelection = null;
    /**
     * Static, so the snapping choice outlives any single tool. It is pushed back to the
     * dispatcher's snappers on activate and when reposition mode is left.
     */
    private static boolean snappingEnabled = true;

    /**
     * Static flag shared by every instance. It only takes effect when
     * shouldTransformIndividually's other two conditions also hold.
     */
    private static boolean transformIndividually = false;

    /**
     * Constructor.
     * 
     * @param ui3d
     *            the ui3d.
     */
    protected CEAbstractTransformTool(UI3DAffineTransformComponent ui3d) {
        super(ui3d);

        // Created eagerly, after super, with this tool as its owner. attachToolDispatcher,
        // deactivate and the gesture methods forward to it without null checks.
        repositionTool = new RepositionTransformTool(this);
    }

    /**
     * Binds the transform.
     * 
     * @see org.corebounce.lib3d2.ui.tools.AbstractTransformTool#bindTransform()
     */
    protected void bindTransform() {
        // The assertion is checked only when assertions are enabled; otherwise getAdvancedTD is
        // relied on directly.
        assert td instanceof AdvancedToolDispatcher;

        // Replaced on every bind. It gathers the component collections of each geometry that owns
        // a selected component.
        tmpComponents = new IdentityHashSet<>();

        // Insertion-ordered and duplicate-free. The lead object added first keeps its first place
        // even when the loop meets it again among the selected items.
        Set<IC3DMutableObject> objects = new LinkedHashSet<>();
        {
            // Holds the vertex coordinates of selected items that are vertex providers but not
            // mutable objects. They feed the fallback origin.
            FloatList points = new FloatList();
            // With any other selection provider nothing is collected, and the state below is built
            // over an empty set.
            if (getAdvancedTD().getSelectionProvider() instanceof CESelectionProvider) {
                // The cast needs getSelection to yield a LeadStructuredSelection; any other
                // ISelection throws ClassCastException here.
                final LeadStructuredSelection selection = (LeadStructuredSelection) getSelection();
                final Object[] selected = selection.toArray();
                if (selection.hasLeadElement() && selection.getLeadElement() instanceof IC3DMutableObject) {
                    objects.add((IC3DMutableObject) selection.getLeadElement());
                }
                // Holes of the selected faces are gathered apart and added after the loop, so they
                // transform together with their faces.
                final Set<C3DBufferGeometry.Face> faces = new HashSet<>();

                for (final Object obj : selected) {
                    if (obj instanceof IC3DMutableObject) {
                        objects.add((IC3DMutableObject) obj);
                        if (obj instanceof C3DBufferGeometry.Component) {
                            // tmpComponents is an identity set, so two components of the same
                            // geometry add its component collection only once.
                            tmpComponents.add(((C3DBufferGeometry.Component) obj).getGeometry().getComponents());
                            if (obj instanceof C3DBufferGeometry.Face) {
                                faces.addAll(((C3DBufferGeometry.Face) obj).getHoles());
                            }
                        }
                    } else if (obj instanceof IC3DVertexProvider) {
                        final IC3DVertexProvider vp = (IC3DVertexProvider) obj;
                        // Three floats per vertex: a provider with 4 vertices fills 12 floats.
                        final float[] vtx = new float[vp.getVertexCount() * 3];
                        vp.copyVertices(vtx, 0);
                        points.addAll(vtx);
                    }

                }
                // Because objects is a set, a hole that was also selected directly is kept once.
                objects.addAll(faces);
            }

            // The state is rebuilt on every bind, so the objects and origin always follow the
            // latest selection.
            state = new MutableObjectsState(objects);

            // The fallback origin is set only when some vertex provider contributed points. It is
            // their centroid.
            if (!points.isEmpty()) {
                final Vector3Df localEnd = new Vector3Df();
                // getSize counts floats, not vertices, and bounds the read, because the backing
                // array can be longer than the used part.
                GeometryUtilities.centroid3D((float[]) points._getArray(), 0, points.getSize(), localEnd.c);
                state.setFallbackOrigin(localEnd);
            }
        }
    }

    /**
     * Promotes the CE selection provider's selection to its derivable sources. The cast requires
     * the provider to be a CESelectionProvider.
     */
    protected ISelection getSelection() {
        return SelectionUtilities.promoteToDerivableSources(((CESelectionProvider) getAdvancedTD()
                .getSelectionProvider()).getSelection());
    }

    /**
     * Always true, so tools built on this class report that they use a reference system.
     */
    public boolean hasReferenceSystem() {
        return true;
    }

    /**
     * The mode follows the global current reference system held by ReferenceSystemProvider, not
     * the dispatcher's copy.
     */
    protected IC3DBasisProvider.ReferenceSystemMode getReferenceSystemMode() {
        return ReferenceSystemProvider.getCurrentReferenceSystem().getMode();
    }

    @Override
    public void activate() {
        super.activate();

        // A fresh activation starts with no drag running and outside reposition mode.
        this.isInDragState = false;
        this.repositionMode = false;

        // Places the handles at the current reference system's origin and basis before any
        // refresh.
        updateRootWithReposition();

        // Pushes the stored static choice to both snappers.
        setSnappingOption(snappingEnabled);

        fireToolOptionsToUpdate();

        // The selection tool shows this tool's cursor while it is active; deactivate resets that
        // override.
        td.getSelectionTool().setOverrideSelectionCursor(this, getDefaultCursor());
    }

    @Override
    public void deactivate() {
        // Reposition mode is left through the same undoable toggle, which deactivates the
        // reposition tool and shows the handles again before its operations are dropped.
        if (repositionMode) {
            toggleRepositionMode();
        }

        repositionTool.removeOperationsAndReset();

        td.getSelectionTool().resetOverrideSelectionCursor();

        super.deactivate();
    }

    /**
     * Equal when both references are identical (this covers both null). Structured selections are
     * equal when their lead mutable objects are identical and they hold the same set of
     * non-disposed mutable objects, in any order; other elements are ignored. Other selections use
     * equals, and one null side gives false.
     */
    private static boolean isSameSelection(ISelection s1, ISelection s2) {
        if (s1 == s2) {
            return true;
        }

        if (s1 != null && s2 != null) {
            if (s1 instanceof IStructuredSelection && s2 instanceof IStructuredSelection) {
                final IStructuredSelection stSel1 = (IStructuredSelection) s1;
                final IStructuredSelection stSel2 = (IStructuredSelection) s2;

                // Lead element
                final IC3DMutableObject mutLeadElement1 = getLeadMutableObject(stSel1);
                final IC3DMutableObject mutLeadElement2 = getLeadMutableObject(stSel2);

                // Compared by identity. Two selections with no mutable lead both yield null and so
                // pass this test.
                if (mutLeadElement1 != mutLeadElement2) {
                    return false;
                }

                final IdentityHashSet<IC3DMutableObject> selection1 = getSelectedMutableObjects(stSel1);
                final IdentityHashSet<IC3DMutableObject> selection2 = getSelectedMutableObjects(stSel2);

                // Same size plus containment means the sets are equal: {A,B} against {B,A} is
                // true, {A} against {A,B} is false.
                if (selection1.size() == selection2.size() && selection1.containsAll(selection2)) {
                    return true;
                }

                return false;
            } else {
                return s1.equals(s2);
            }
        }

        return false;
    }

    private static IC3DMutableObject getLeadMutableObject(IStructuredSelection selection) {
        Object lead = SelectionUtilities.leadElement(selection);

        // The lead may stand in for a mutable object, so it is substituted before the type test;
        // anything still not mutable counts as no lead.
        lead = UI3DRoot.trySubstituteWithMutableObject(lead);

        if (!(lead instanceof IC3DMutableObject)) {
            return null;
        }
        return (IC3DMutableObject) lead;
    }

    private static IdentityHashSet<IC3DMutableObject> getSelectedMutableObjects(final IStructuredSelection selection) {
        final IdentityHashSet<IC3DMutableObject> selectionObjects = new IdentityHashSet<IC3DMutableObject>(selection.size());

        for (Object selectedObject : selection.toList()) {
            // Disposed objects are skipped, so a selection still holding deleted objects compares
            // equal to one without them.
            if (selectedObject instanceof IDisposable && ((IDisposable) selectedObject).isDisposed()) {
                continue;
            }

            if (selectedObject instanceof IC3DMutableObject) {
                selectionObjects.add((IC3DMutableObject) selectedObject);
            }
        }
        return selectionObjects;
    }

    /**
     * Refreshes the view from selection tool.
     * 
     * @see org.corebounce.lib3d2.ui.tools.AbstractTransformTool#refresh()
     */
    @Override
    public void refresh(boolean notify) {
        assert td instanceof ToolDispatcher;
        // This is the package's ToolDispatcher, which keeps its own current reference system
        // alongside the global one.
        final ToolDispatcher dispatcher = (ToolDispatcher) td;

        final ISelection newSelection = getSelection();

        // notify is cleared only when the global and dispatcher reference systems match and the
        // selection is the same, so repositioned reference systems survive refreshes that change
        // nothing.
        if (notify && ReferenceSystemProvider.getCurrentReferenceSystem() == dispatcher.getCurrentReferenceSystem()
                && isSameSelection(curSelection, newSelection)) {
            // If the selection didn't change, we shouldn't reset reference
            // points.
            notify = false;
        }

        // Stored statically, so a different transform tool refreshing with the same selection also
        // skips the reset.
        curSelection = newSelection;

        super.refresh(notify);

        // A real selection change ends reposition mode through the undoable toggle.
        if (notify && repositionMode) {
            // Whenever we change selections we have to reset the reference points.
            toggleRepositionMode();
        }

        if (notify) {
            // Reset the dispatcher's reference system first, then every CRS, so no repositioned
            // origin carries over to the new selection.
            dispatcher.getCurrentReferenceSystem().resetReposition();

            // When changing selections, we move all CRSs into the default position.
            ReferenceSystemProvider.resetRepositionAllCRSs();
        }

        // Keep the reposition CS the same as the current reference system of the selection tool.
        ReferenceSystemProvider.setCurrentReferenceSystem(dispatcher.getCurrentReferenceSystem());

        // Rebinding after the reference system sync means the origin computed just below uses the
        // new state.
        bindTransform();

        updateRootWithReposition();

        if (notify) {
            td.fireToolOptionsChanged(this);
        }

        // Redraws even when notify was cleared, because bindTransform may have changed the state.
        redrawScene(td);
    }

    private void updateRootWithReposition() {
        // Nothing to place without a UI root or a current model; the handles keep their last
        // position.
        if (td.getUIRoot() == null || CEModelProvider.getDefault().getCurrentModel() == null) {
            return;
        }

        ui.updateWithSelection(td);

        // Origin and basis come from the global current reference system, applied to the bound
        // state and the individual-transform flag.
        final UI3DRoot.ReferenceSystemInfo refSystemInfo = ReferenceSystemProvider.getCurrentReferenceSystem().getReferenceSystemInfo(
                state, shouldTransformIndividually());

        ui.refresh(td, refSystemInfo.origin, refSystemInfo.basis);
    }

    public Vector3Df getOriginOfCRS(ReferenceSystem refSystem) {
        assert td instanceof ToolDispatcher;

        // Computes the origin for any given reference system from the same state and flag, without
        // making it current.
        return refSystem.getReferenceSystemInfo(state, shouldTransformIndividually()).origin;
    }

    /**
     * Attach to tool dispatcher.
     */
    @Override
    public void attachToolDispatcher(ITargetToolDispatcher d) {
        // The reposition tool is attached before this tool, so both share the dispatcher.
        repositionTool.attachToolDispatcher(d);
        super.attachToolDispatcher(d);
    }

    protected void fireToolOptionsToUpdate() {
        // Only rows registered by the last getToolOptions call are fired; before that call the
        // list is empty.
        for (IToolOptionRow option : toolOptionsToUpdate) {
            td.fireToolOptionChanged(this, option);
        }
    }

    public void accept() {
        // Accept takes exactly the cancel path, including its rollback of a running drag.
        cancel();
    }

    public void cancel() {
        // With no selected handle or no bound state there is no gesture to end.
        if (!isHandleSelected()) return;
        if (state == null) return;

        CEModel model = (CEModel) td.getModel();
        // Returns buffer objects that drag moved to dynamic storage.
        model.getUI().getScene().moveAllDynamicBufferObjectsToStatic();

        // A running drag is applied once more and then undone, so the objects return to their
        // pre-drag values.
        if (isInDragState) {
            doTransform();
            this.state.undo();
            isInDragState = false;
        }

        // Lifts the inspector block and the big-drag flag before the handle is cancelled.
        TabbedInspector.setBlock(false);
        c3dctx.doingBigDrag = false;

        resetState();
        getCurrentHandle().cancel(c3dctx, td);
        td.setToolCursor(getDefaultCursor());
        // The handle is cleared only after its own cancel has run, which needs it as the current
        // handle.
        setCurrentHandle(null);

        // Passes notify false so rebinding keeps the repositioned reference systems.
        refresh(false);
    }

    /**
     * Notifies history.
     * 
     * @see org.corebounce.lib3d2.ui.tools.AbstractTransformTool#notifyHistory(org.corebounce.operations.OperationManager.OP,
     *      org.eclipse.core.commands.operations.IUndoableOperation)
     */
    public void notifyHistory(OperationManager.OP op, IUndoableOperation am) {
        // In reposition mode the reposition tool handles history changes; otherwise any history
        // change cancels the gesture in progress.
        if (repositionMode) {
            repositionTool.notifyHistory(op, am);
        } else {
            cancel();
        }
    }

    /**
     * The default tool cursor.
     * 
     * @see org.corebounce.lib3d2.ui.tools.AbstractTransformTool#getDefaultCursor()
     */
    public ToolCursor getDefaultCursor() {
        return ToolCursor.SELECTION_REPLACE;
    }

    /**
     * Moves to the specified position.
     * 
     * @see org.corebounce.lib3d2.ui.tools.AbstractTransformTool#move(org.corebounce.ui.hid.UIVector)
     */
    @Override
    public boolean move(UIVector l) {
        // Rows are fired first, so the snapping and reposition toggles show their current state on
        // hover.
        fireToolOptionsToUpdate();

        if (repositionMode) {
            return repositionTool.move(l);
        } else {
            return super.move(l);
        }
    }

    /**
     * Drags the current tool handle to the specified position.
     * 
     * @see org.corebounce.lib3d2.ui.tools.AbstractTransformTool#drag(org.corebounce.ui.hid.UIVector)
     */
    public void drag(UIVector l) {
        // In reposition mode the reposition tool takes the drag, and the rows are refreshed
        // afterwards.
        if (repositionMode) {
            repositionTool.drag(l);
            fireToolOptionsToUpdate();
            return;
        }

        if (!isHandleSelected()) return;
        if (state == null) return;

        // Runs on every drag step; cancel and end move all dynamic buffers back to static.
        for (IC3DMutableObject child : state.getBoundObjects()) {
            if (child instanceof IC3DBufferObject) {
                CEModel model = (CEModel) td.getModel();
                model.getUI().getScene().moveBufferObjectToDynamic((IC3DBufferObject) child);
            }
        }

        // Set before transforming so that a cancel during the drag knows to undo.
        isInDragState = true;
        getCurrentHandle().drag(c3dctx, td, l);
        doTransform();
        // Each step writes the transformed values into the bound objects.
        state.dodo();

        redrawScene(td);
        fireToolOptionsChanged();

    }

    /**
     * Begins a drag gesture at the specified position.
     * 
     * @see org.corebounce.lib3d2.ui.tools.AbstractTransformTool#begin(org.corebounce.ui.hid.UIVector)
     */
    @Override
    public boolean begin(UIVector l) {
        if (repositionMode) {
            return repositionTool.begin(l);
        } else {
            return super.begin(l);
        }
    }

    /**
     * Ends a drag gesture at the specified position.
     * 
     * @see org.corebounce.lib3d2.ui.tools.AbstractTransformTool#end(org.corebounce.ui.hid.UIVector)
     */
    public void end(UIVector l) {
        if (repositionMode) {
            repositionTool.end(l);
        } else {
            // Buffers return to static and the inspector is unblocked before the handle and state
            // checks, so this happens even when no handle was dragged.
            CEModel model = (CEModel) td.getModel();
            model.getUI().getScene().moveAllDynamicBufferObjectsToStatic();

            TabbedInspector.setBlock(false);
            if (!isHandleSelected()) return;
            if (state == null) return;

            isInDragState = false;
            c3dctx.doingBigDrag = false;
            // Commits before the handle's end and the rebind, so refresh binds against the
            // committed values.
            commitTransform();
            getCurrentHandle().end(c3dctx, td, l);
            refresh(false);
            // Re-evaluates hover at the release point.
            move(l);
        }
    }

    private void toggleRepositionMode() {
        // The flip runs as a partial operation on the reposition tool's merger, so it can be
        // undone.
        repositionTool.getOperationMerger().performPartialOperation(new EnterRepositionModeUndo());

        // When repositionMode reads false here, the mode was just left, and the partial operations
        // from entry to exit are merged into one.
        if (!repositionMode) {
            repositionTool.getOperationMerger().mergePartialOperations();
        }
    }

    /**
     * Updates the reposition mode state.
     */
    private void updateRepositionMode() {
        // Flips instead of setting a value, so the same method serves both dodo and undo of
        // EnterRepositionModeUndo.
        repositionMode = !repositionMode;
        td.fireToolOptionsChanged(this);

        // Handles are hidden while reference systems are being repositioned.
        ui.setHandlesVisible(!repositionMode);

        if (repositionMode) {
            repositionTool.activate();
        } else {
            repositionTool.deactivate();
            // After leaving reposition mode, restore the previous snapping setting.
            setSnappingOption(snappingEnabled);

            // Refresh so that the UI3D handles follow the current selection again.
            refresh(false);
        }

        redrawScene(td);
    }

    private boolean getSnappingOption() {
        // Reads the snapper itself with the dispatcher options, not the static field.
        return td.getSnapper().isEnabled(td.getOptions());
    }

    private void setSnappingOption(boolean on) {
        // Translation and rotation snapping are switched together and remembered statically.
        td.getSnapper().setEnabled(on);
        td.getRotateSnapper().setEnabled(on);

        snappingEnabled = on;
    }

    protected boolean supportsTransformIndividually() {
        return true;
    }

    protected boolean shouldTransformIndividually() {
        // Needs all three: the subclass supports it, the UI allows it, and the shared flag is on.
        if (supportsTransformIndividually() && canTransformIndividually() && transformIndividually) {
            return true;
        }

        return false;
    }

    private boolean canTransformIndividually() {
        // False while no UI component is bound.
        if (ui != null && ui.canTransformIndividually()) {
            return true;
        }

        return false;
    }

    /**
     * Returns the Coordinates shape option if the respective tool supports it or <tt>null</tt> otherwise.
     */
    protected abstract IToolOptionRow getCoordinatesToolOption();

    @Override
    public List<IToolOptionRow> getToolOptions() {
        // Builds a new list on each call, in this order: CRS combo, reposition toggle, individual
        // toggle if supported, separator, coordinates, snapping.
        List<IToolOptionRow> options = new ArrayList<>();

        options.add(new CRSSetRepositionRow());

        options.add(adjustPositionAndOrientationTool);

        if (supportsTransformIndividually()) {
            options.add(transformIndividuallyOption);
        }

        // Separator
        options.add(new ToolOptionRow() {
            @Override
            public Type getType() {
                return Type.SEPARATOR;
            }
        });

        // The coordinates row comes from the subclass.
        options.add(getCoordinatesToolOption());

        // Reads from and writes to the dispatcher's snappers through this tool's helpers.
        final ToolOptionRow snappingOption = new ToolOptionRow(I18N.SNAPPING_OPTION.value(),
                ShortcutUtilities.getSnappingShortcut(), null, SNAPPING_TOGGLE_TOOL_OPTION_ID) {
            @Override
            public Type getType() {
                return Type.TOGGLE;
            }

            @Override
            public boolean getToggleValue() {
                return getSnappingOption();
            }

            public void setToggleValueImpl(boolean snappingEnabled) {
                setSnappingOption(snappingEnabled);

            }
        };
        options.add(snappingOption);

        // Replaced on each call, so only the rows just returned are fired by
        // fireToolOptionsToUpdate.
        toolOptionsToUpdate.clear();
        toolOptionsToUpdate.add(snappingOption);
        toolOptionsToUpdate.add(adjustPositionAndOrientationTool);

        return options;
    }

    /**
     * Field initializer, so it runs after the superclass constructor. It toggles reposition mode
     * through the undoable path.
     */
    private ToolOptionRow adjustPositionAndOrientationTool = new ToolOptionRow(I18N.ADJUST_POSITION_AND_ORIENTATION.value(), Character
            .toString(ADJUST_POSITION_AND_ORIENTATION_SHORTCUT), null, ADJUST_POSITION_AND_ORIENTATION_TOOL_OPTION_ID) {
        @Override
        public Type getType() {
            return Type.TOGGLE;
        }

        @Override
        public boolean getToggleValue() {
            return repositionMode;
        }

        protected void setToggleValueImpl(boolean value) {
            // A repeat of the current value pushes no extra undoable toggle.
            if (repositionMode == value) {
                return;
            }

            toggleRepositionMode();
        }

        @Override
        public boolean isEnabled() {
            // Usable only while the UI component is enabled.
            return ui != null && ui.isEnabled();
        }
    };

    /**
     * Edits the static flag shared by every instance.
     */
    private ToolOptionRow transformIndividuallyOption = new ToolOptionRow(I18N.TRANSFORM_INDIVIDUALLY.value(), null, TRANSFORM_INDIVIDUALLY_TOOL_OPTION_ID) {
        @Override
        public Type getType() {
            return Type.TOGGLE;
        }

        @Override
        public boolean getToggleValue() {
            return transformIndividually;
        }

        protected void setToggleValueImpl(boolean value) {
            if (transformIndividually == value) {
                return;
            }
            transformIndividually = value;

            // Rebinds without notify, so the handles move to the origin for the new mode while the
            // reference systems stay put.
            CEAbstractTransformTool.this.refresh(false);
        }

        @Override
        public String getTooltip() {
            return I18N.TRANSFORM_INDIVIDUALLY_TOOLTIP.value();
        }

        @Override
        public boolean isEnabled() {
            // Greyed out whenever the UI component cannot transform individually.
            return CEAbstractTransformTool.this.canTransformIndividually();
        }
    };

    public boolean filterKeyEvent(KeyEvent e) {
        // Matches only with no modifier held. The key is consumed even when the toggle is
        // disabled; every other key passes through.
        if (e.keyCode == ADJUST_POSITION_AND_ORIENTATION_SHORTCUT && e.stateMask == 0) {
            if (adjustPositionAndOrientationTool.isEnabled()) {
                adjustPositionAndOrientationTool.setToggleValue(!adjustPositionAndOrientationTool.getToggleValue());
            }

            return true;
        }

        return false;
    }

    /**
     * Combo listing the default reference system names, a separator, then the entries supplied by
     * the superclass.
     */
    class CRSSetRepositionRow extends CRSSetToolOptionsRow {
        public CRSSetRepositionRow() {
            super(I18N.REFERENCE_SYSTEM.value(), CRS_COMBO_TOOL_OPTION_ID, CEAbstractTransformTool.this.repositionTool);
        }

        @Override
        public Collection<Object> getValues() {
            List<Object> values = new ArrayList<Object>();

            values.addAll(ReferenceSystemProvider.getDefaultReferenceSystemNames());
            values.add(CBCombo.SEPARATOR);
            values.addAll(super.getValues());

            return values;
        }

        @Override
        protected void setStringValueImpl(String value) {
            // Entries for editing the CRS sets are handled first and change no reference system.
            if (tryEditCRSs(value)) {
                return;
            }

            // Default names are looked up first, then the CRS sets; an unknown value leaves
            // everything unchanged.
            ReferenceSystem newRefSystem = ReferenceSystemProvider.getDefaultReferenceSystem(value);

            if (newRefSystem == null) {
                newRefSystem = getCRSFromCRSSet(value);
            }

            if (newRefSystem == null) {
                return;
            }

            // The dispatcher's system is always set. In reposition mode the global switch goes
            // through an undoable operation; otherwise it is set at once.
            assert CEAbstractTransformTool.this.td instanceof ToolDispatcher;
            ((ToolDispatcher) CEAbstractTransformTool.this.td).setCurrentReferenceSystem(newRefSystem);

            if (CEAbstractTransformTool.this.repositionMode) {
                addCRSChangeUndoRedoOp(newRefSystem);
            } else {
                ReferenceSystemProvider.setCurrentReferenceSystem(newRefSystem);
            }

            // Refreshes every tool with notify, so each rebinds to the new reference system.
            if (CEAbstractTransformTool.this.td.hasToolWithReferenceSystem()) {
                CEAbstractTransformTool.this.td.refreshAll(true);
            }
        }

        @Override
        public boolean isEnabled() {
            return CEAbstractTransformTool.this.ui != null && CEAbstractTransformTool.this.ui.isEnabled();
        }

        @Override
        protected boolean isInRepositionMode() {
            return CEAbstractTransformTool.this.repositionMode;
        }
    }

    /**
     * Both dodo and undo flip the mode, so the operation is its own inverse. It is built with a
     * null first argument.
     */
    private final class EnterRepositionModeUndo extends ShapeOperation {
        public EnterRepositionModeUndo() {
            super(null, I18N.UNDO_ENTER_REPOSITION.value());
        }

        public void dodo() {
            updateRepositionMode();
        }

        public void undo() {
            updateRepositionMode();
        }
    }
}
