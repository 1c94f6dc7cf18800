// Stand-in for the host's 3D tool framework (base of the move / rotate / scale tools), written from the plug-in's calls.
// The tool binds the selected objects in a MutableObjectsState; the UI root's transform (translation, rotation in
// degrees, scale, about the root's origin in its basis) is applied to the objects' start vertices and committed as one
// undoable step.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.MutableObjectsState;
import org.corebounce.lib3d2.trans.C3DUI3DTransform;
import org.corebounce.lib3d2.ui3d.IUI3DHandle;
import org.corebounce.lib3d2.ui3d.UI3DAffineTransformComponent;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Utilities3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoableOperation;

public abstract class AbstractTransformTool<T> extends AbstractTool<T> {
	protected UI3DAffineTransformComponent ui;
	protected MutableObjectsState state;
	/** The component sets of the geometries whose components are bound. */
	protected IdentityHashSet<Object> tmpComponents = new IdentityHashSet<>();

	private IUI3DHandle currentHandle;

	protected AbstractTransformTool(UI3DAffineTransformComponent ui) {
		this.ui = ui;
	}

	@Override
	public void activate() {
		super.activate();
		if (ui != null && td.getUIRoot() != null) ui.activate(td.getUIRoot());
		refresh(true);
	}

	@Override
	public void deactivate() {
		setCurrentHandle(null);
		if (ui != null) ui.deactivate();
		state = null;
		super.deactivate();
	}

	@Override
	public boolean hasReferenceSystem() {
		return true;
	}

	@Override
	public void refresh() {
		refresh(true);
	}

	/** Rebinds the selection; notify: the selection or the reference system may have changed. */
	public void refresh(boolean notify) {
		if (!isHandleSelected()) resetState();
	}

	/** Binds the objects to transform into state. */
	protected void bindTransform() {}

	/** Applies transform (translation / rotation / scale of length 3, or 1 for a uniform scale) to the UI root. */
	protected abstract boolean executeInternal(float[] transform);

	/**
	 * Transforms the bound objects by the given values at once (e.g. typed into the tool options) and commits the
	 * change; false when nothing is bound.
	 */
	public boolean execute(float[] transform) {
		resetState();
		boolean done = executeInternal(transform);
		if (state == null || state.getBoundObjects().length == 0) {
			resetState();
			return false;
		}
		doTransform();
		state.dodo();
		commitTransform();
		refresh(false);
		return done;
	}

	/** Computes the bound objects' vertices from their start vertices and the UI root's transform (not yet applied). */
	protected void doTransform() {
		if (state == null || td.getUIRoot() == null) return;
		C3DUI3DTransform tr = td.getUIRoot().getTransform();
		Matrix4x4f m = Utilities3D.createLocalSpaceTransform(tr.getOrigin(), tr.getBasis(), tr.t(), tr.r(), tr.s(), null);
		state.setTransform(m);
		Matrix4x4f rot = Utilities3D.createLocalSpaceTransform(null, tr.getBasis(), null, tr.r(), null, null);
		rotateHandles(state.getBoundObjects(), state.getStartHandles(), state.getCurrentHandles(), rot);
	}

	/** Records the applied transform as an undoable operation and resets the UI root. */
	protected void commitTransform() {
		if (state != null) state.perform(OperationManager.OP.COMMIT, td.getModel());
		resetState();
	}

	/** Resets the UI root's transform to none. */
	protected void resetState() {
		if (td != null && td.getUIRoot() != null) td.getUIRoot().getTransform().resetTRS();
	}

	public MutableObjectsState getState() {
		return state;
	}

	protected AdvancedToolDispatcher<?> getAdvancedTD() {
		return (AdvancedToolDispatcher<?>) td;
	}

	public boolean isHandleSelected() {
		return currentHandle != null;
	}

	public IUI3DHandle getCurrentHandle() {
		return currentHandle;
	}

	public void setCurrentHandle(IUI3DHandle handle) {
		if (currentHandle == handle) return;
		if (currentHandle != null && td != null) currentHandle.setSelected(c3dctx, td, false);
		currentHandle = handle;
		if (handle != null && td != null) handle.setSelected(c3dctx, td, true);
	}

	public ToolCursor getDefaultCursor() {
		return ToolCursor.DEFAULT;
	}

	/** Picks the handle under the pointer. */
	@Override
	public boolean move(UIVector v) {
		if (ui == null || c3dctx == null) return false;
		IUI3DHandle h = ui.pickHandle(c3dctx, td, v);
		setCurrentHandle(h);
		td.setToolCursor(h != null ? ToolCursor.HANDLE : getDefaultCursor());
		return h != null;
	}

	/** Starts dragging the handle under the pointer (none: the press is left to other tools). */
	@Override
	public boolean begin(UIVector v) {
		if (!isHandleSelected() || state == null) return false;
		c3dctx.doingBigDrag = true;
		getCurrentHandle().begin(c3dctx, td, v);
		return true;
	}

	/** The history changed (op UNDO / REDO of operation). */
	public void notifyHistory(OperationManager.OP op, IUndoableOperation operation) {}

	/** Rotates the handle directions (3 floats each) of the objects from in into out by m's rotation. */
	public static void rotateHandles(IC3DMutableObject[] objects, float[] in, float[] out, Matrix4x4f m) {
		if (in == null || out == null) return;
		for (int i = 0; i + 2 < in.length && i + 2 < out.length; i += 3) {
			Vector3Df d = m.transformDirection(new Vector3Df(in[i], in[i + 1], in[i + 2]));
			out[i] = d.c[0];
			out[i + 1] = d.c[1];
			out[i + 2] = d.c[2];
		}
	}
}
