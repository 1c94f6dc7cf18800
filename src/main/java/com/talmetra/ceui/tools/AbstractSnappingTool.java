/*
 * Base for snapping edit tools, tying snapper setup and unsnapping to the tool's life cycle.
 * Activation sets up the snapper and resets the UI root with its cross hidden, at the origin and
 * in the Cartesian basis. Deactivation unsnaps, while exit and a cancel with ESC set both unsnap
 * and set the snapper up again. By default it snaps to all targets and begin returns false.
 */
package com.talmetra.ceui.tools;

import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.ToolUtilities;
import org.corebounce.math.BasisUtilities;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public abstract class AbstractSnappingTool extends AbstractEditTool {

	@Override
	public void refresh() {
		assert (td instanceof ToolDispatcher);

		redrawScene(td);
		super.refresh();
	}

	@Override
	public void activate() {
		super.activate();

		setupSnapper();
		td.getUIRoot().reset();
		td.getUIRoot().showCross(false);
		td.getUIRoot().refreshTransform(Vector3Df.ZERO, BasisUtilities.CARTESIAN_BASIS);
	}

	@Override
	public void deactivate() {
		super.deactivate();

		ToolUtilities.unsnap(td, c3dctx);
	}

	@Override
	public void exit() {
		super.exit();

		ToolUtilities.unsnap(td, c3dctx);
		setupSnapper();
	}

	public boolean begin(UIVector mousePos) {
		return false;
	}

	public void cancel() {
		if (td.getOptions().isESC()) {
			ToolUtilities.unsnap(td, c3dctx);
			setupSnapper();
		}
	}

	protected abstract void setupSnapper();

	public boolean hasReferenceSystem() {
		return true;
	}

	@Override
	protected void initSnapTargets() {
		snapTargets = new SnapTargets().snapToAll();
	}
}
