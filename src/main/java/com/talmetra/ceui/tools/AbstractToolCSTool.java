/*
 * A base editing tool lets the user drag 3D move and rotate snap handles to reposition a reference
 * system's origin and basis. Pointer events run through move, begin, drag and end: move picks and
 * selects a handle or snaps the pointer, drag forwards to the selected handle, and end turns the
 * handle root's transform into a custom reference system and records it as an undoable operation
 * through a lazily created merger. That operation swaps its stored system with the provider's
 * current one and re-syncs the UI root, so one swap serves both undo and redo. Subclasses supply
 * the origin and basis being edited.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectSet;
import com.talmetra.cemodel.CRSEntry;
import com.talmetra.cemodel.CustomReferenceSystem;
import com.talmetra.cemodel.ReferenceSystem;
import com.talmetra.cemodel.ReferenceSystemProvider;
import com.talmetra.ceui.I18N;

import java.util.LinkedList;
import java.util.List;

import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.trans.C3DUI3DTransform;
import org.corebounce.lib3d2.ui.tools.ToolCursor;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.lib3d2.ui3d.MoveSnapHandle;
import org.corebounce.lib3d2.ui3d.RotateSnapHandle;
import org.corebounce.lib3d2.ui3d.ToolCSComponent;
import org.corebounce.lib3d2.ui3d.UI3DComponent;
import org.corebounce.math.MathUtilities;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;

public abstract class AbstractToolCSTool extends AbstractEditTool {

	/**
	 * AXES_LENGTH and ROTSNAP_POS are the first setSizes argument for move and rotate handles
	 * respectively in the constructor.
	 */
	public static final float AXES_LENGTH = 112.8F;
	public static final float ROTSNAP_POS = 94.0F;

	public static final float ROTATE_SPHERE_RADIUS = 5.0F;
	public static final float MOVE_SPHERE_RADIUS = 10.0F;
	public static final float ARROW_RADIUS = 10.0F;

	public static final float ALPHA_RENDERING = 0.4F;

	/**
	 * Null means the pointer is over no handle; it is changed only through selectHandle and
	 * unselectHandle, so each setSelected(true) is matched by a later setSelected(false).
	 */
	private IUI3DHandle selectedHandle;
	protected ToolCSComponent handleUI;

	/**
	 * Created on first use by getOperationMerger and set back to null by both reset methods.
	 */
	protected OperationMerger operationMerger = null;

	public AbstractToolCSTool(final ToolCSComponent h) {
		handleUI = h;
		handleUI.setHideOnEmptySelection(false);
		handleUI.setAlpha(ALPHA_RENDERING);
		handleUI.useCross(false);

		// The raw double cast is needed because getHandles is not typed as a list of handles;
		// handles of any other kind keep their own sizes.
		for (IUI3DHandle uiHandle : (List<IUI3DHandle>) (List) h.getHandles()) {
			if (uiHandle instanceof RotateSnapHandle) {
				RotateSnapHandle rotatehandle = (RotateSnapHandle) uiHandle;
				rotatehandle.setSizes(ROTSNAP_POS, 1.0F, ARROW_RADIUS);
				rotatehandle.setHandleScreenRadius(ROTATE_SPHERE_RADIUS);
			} else if (uiHandle instanceof MoveSnapHandle) {
				MoveSnapHandle movesnaphandle = (MoveSnapHandle) uiHandle;
				movesnaphandle.setSizes(AXES_LENGTH, 1.0F, ARROW_RADIUS);
				movesnaphandle.setHandleScreenRadius(MOVE_SPHERE_RADIUS);
				movesnaphandle.setLineWidth(3.0F);
			}
		}
	}

	@Override
	public void activate() {
		// The root transform is synced from the current reference system first, so the handles
		// appear at the stored origin while the component itself sits at zero.
		updateUiRootFromSource();
		handleUI.setPosition(new Vector3Df(), false);
		handleUI.activate(td.getUIRoot());
		handleUI.setHandlesVisible(true);
		td.getUIRoot().showCross(false);

		setupSnapper();
		refresh();
		super.activate();
	}

	@Override
	public void deactivate() {
		handleUI.deactivate();
		td.getSnapper().unsnap(td);
		redrawScene(td);
		super.deactivate();
	}

	public boolean move(UIVector p) {
		IUI3DHandle hitHandle = handleUI.pickHandle(c3dctx, td, p);

		// Selection follows the hover; with no handle hit the pointer snaps to the handle
		// component's targets, otherwise any snap is cleared and the guide features are rebuilt.
		selectHandle(hitHandle);
		if (hitHandle == null) {
			td.getSnapper().snap(c3dctx, td, p, null, getSnapTargets());
		} else {
			td.getSnapper().unsnap(td);
			setupSnapper();
		}
		td.setToolCursor(hasSelectedHandle() ? ToolCursor.HANDLE : getDefaultCursor());

		updateToolOptionsOnMouseMove();
		// Always returns false, as begin always returns true.
		return false;
	}

	public boolean begin(UIVector p) {
		if (hasSelectedHandle()) {
			final IUI3DHandle handle = getSelectedHandle();
			handle.begin(c3dctx, td, p);
			redrawScene(td);

			return true;
		}
		return true;
	}

	public void drag(UIVector p) {
		if (hasSelectedHandle()) {
			dragInternal(p);
		}
		updateToolOptionsOnMouseMove();
	}

	public void end(UIVector p) {
		// If nothing is hovered, the free snap handle stands in and is begun here so the same
		// drag-and-end sequence runs; with none, nothing is recorded.
		if (!hasSelectedHandle()) {
			final IUI3DHandle h = handleUI.getFreeSnapHandle();
			if (h == null) {
				return;
			} else {
				selectHandle(h);
				getSelectedHandle().begin(c3dctx, td, p);
			}
		}

		// The release point is applied as a last drag before the handle ends.
		dragInternal(p);
		getSelectedHandle().end(c3dctx, td, p);
		setupSnapper();
		// Re-picking at the release point may change the selected handle.
		move(p);// refresh snapper

		final C3DUI3DTransform trans = getHandleUI().getRoot().getTransform();
		final Vector3Df pos = trans.t().vec();
		final Vector3Df rot = trans.r();

		// Converts the translation to render space in place before it is added to the origin.
		handleUI.directionToRenderSpace(pos, pos);
		Matrix4x4f rmat = new Matrix4x4f();
		// The basis is copied so the transform's own basis is left as is, and rotations apply
		// about X, then Y, then Z; a rotation of (0, 90, 0) degrees becomes a single pi/2 radian
		// turn about Y.
		Matrix4x4f tp = trans.getBasis().copy();
		tp.rotate(MathUtilities.deg2rad(rot.c[0]), 1, 0, 0, rmat);
		tp.rotate(MathUtilities.deg2rad(rot.c[1]), 0, 1, 0, rmat);
		tp.rotate(MathUtilities.deg2rad(rot.c[2]), 0, 0, 1, rmat);

		// Its dodo installs the new system and keeps the previous one for undo.
		CSToolUndo csToolUndo = new CSToolUndo(getExistingOrNewCRS(tp, getRepositionToStore(pos)), this);

		getOperationMerger().performPartialOperation(csToolUndo);
	}

	/**
	 * The new origin is the current origin plus the delta: origin (1, 0, 0) with delta (0, 2, 0)
	 * gives (1, 2, 0).
	 */
	protected Vector3Df getRepositionToStore(Vector3Df delta) {
		return getModifiableOrigin().add(delta);
	}

	protected abstract Matrix4x4f getModifiableBasis();

	protected abstract Vector3Df getModifiableOrigin();

	@Override
	public void refresh() {
		redrawScene(td);
	}

	/**
	 * Doing nothing for the same handle avoids re-sending setSelected on every mouse move.
	 */
	protected void selectHandle(final IUI3DHandle h) {
		if (selectedHandle != h) {
			unselectHandle();
			selectedHandle = h;
			if (selectedHandle != null) {
				selectedHandle.setSelected(c3dctx, td, true);
			}
		}
	}

	protected void unselectHandle() {
		if (selectedHandle != null) {
			selectedHandle.setSelected(c3dctx, td, false);
			selectedHandle = null;
		}
	}

	protected IUI3DHandle getSelectedHandle() {
		return selectedHandle;
	}

	protected boolean hasSelectedHandle() {
		if (selectedHandle != null) {
			return true;
		}
		return false;
	}

	protected UI3DComponent getHandleUI() {
		return handleUI;
	}

	protected void dragInternal(UIVector p) {
		getSelectedHandle().drag(c3dctx, td, p);
		redrawScene(td);
	}

	public void updateUiRootFromSource() {
		// The assert runs only with assertions enabled; otherwise a wrong dispatcher fails at the
		// cast with a ClassCastException.
		assert (td instanceof ToolDispatcher);
		((ToolDispatcher) td).setCurrentReferenceSystem(ReferenceSystemProvider.getCurrentReferenceSystem());
		td.getUIRoot().refreshTransform(getModifiableOrigin(), getModifiableBasis());
		fireToolOptionsChanged();
	}

	public ToolCursor getDefaultCursor() {
		return ToolCursor.SELECTION_REPLACE;
	}

	protected String getUndoLabel() {
		return I18N.UNDO_CRS_TOOL.value();
	}

	/**
	 * Clears the merged operations, while removeOperationsAndReset removes them with the
	 * dispatcher as history listener; both leave the next getOperationMerger call to build a fresh
	 * merger.
	 */
	public void resetOperationMerger() {
		if (operationMerger != null) {
			operationMerger.clearOperations();
			operationMerger = null;
		}
	}

	public void removeOperationsAndReset() {
		if (operationMerger != null) {
			operationMerger.removeOperations((IOperationHistoryListener) td);
			operationMerger = null;
		}
	}

	public OperationMerger getOperationMerger() {
		// With no dispatcher and no merger this returns null when assertions are off.
		if (operationMerger == null && td != null) {
			operationMerger = new OperationMerger((CEModel) td.getModel());
		}
		assert operationMerger != null;
		return operationMerger;
	}

	public void notifyHistory(OperationManager.OP op, IUndoableOperation operation) {
		// History events only reach an existing merger and never create one.
		if (operationMerger != null) {
			getOperationMerger().notifyHistory(op, operation);
		}
	}

	private SnapTargets getSnapTargets() {
		assert (handleUI != null);
		return handleUI.snapTargets;
	}

	/**
	 * Replaces the snapper's features with ad hoc guides only, and does nothing without a valid
	 * view.
	 */
	private void setupSnapper() {
		if (!attachedToValidView()) {
			return;
		}
		CESnapper snapper = (CESnapper) td.getSnapper();

		LinkedList sfgs = new LinkedList();

		snapper.createFeaturesOfAdHocGuides(sfgs, null, c3dctx);

		snapper.setSnapFeatures(sfgs);
	}

	/**
	 * Update the tool options, since the state has possibly changed during a
	 * mouse move.
	 */
	protected void updateToolOptionsOnMouseMove() {}

	/**
	 * When the model already holds an equal system, that instance is returned so equal systems
	 * share one object; without a valid view the new candidate is returned.
	 */
	protected CustomReferenceSystem getExistingOrNewCRS(Matrix4x4f rmat, Vector3Df pos) {
		CustomReferenceSystem crs = new CustomReferenceSystem();
		crs.setBasis(rmat).setOrigin(pos);
		if (!attachedToValidView()) {
			return crs;
		}
		for (CEObjectSet ceos : ((CEModel) td.getModel()).getCRSSet().getObjectSets()) {
			assert (ceos instanceof CRSEntry);
			CustomReferenceSystem existingCrs = ((CRSEntry) ceos).getCRS();
			if (existingCrs.equals(crs)) {
				return existingCrs;
			}
		}
		return crs;
	}

	static final class CSToolUndo extends ShapeOperation {
		private ReferenceSystem referenceSystem;
		private final AbstractToolCSTool tool;

		public CSToolUndo(ReferenceSystem referenceSystem, final AbstractToolCSTool tool) {
			super(null, tool.getUndoLabel());
			this.referenceSystem = referenceSystem;
			this.tool = tool;
		}

		/**
		 * dodo and undo both swap, so each call reverses the one before it.
		 */
		public void dodo() {
			updateCS();
		}

		public void undo() {
			updateCS();
		}

		// swaps the stored reference system with the current one, so undo and redo share this
		private void updateCS() {
			ReferenceSystem tmp = ReferenceSystemProvider.getCurrentReferenceSystem();
			ReferenceSystemProvider.setCurrentReferenceSystem(referenceSystem);
			referenceSystem = tmp;
			tool.updateUiRootFromSource();
			tool.refresh(false);
		}
	}
}
