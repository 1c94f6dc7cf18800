// Stand-in for the host's tool handles, written from the plug-in's calls: a move handle (free or along an axis) whose
// dragged point snaps (through the dispatcher's snapper) to what lies under the pointer.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class UI3DSnapMoveHandle extends UI3DAbstractAffineHandle {
	private final SnapTargets snapTargets;
	private SnapResults lastSnapResults = new SnapResults();

	public UI3DSnapMoveHandle(SnapTargets snapTargets) {
		this(snapTargets, UI3DMoveAxis.FREE);
	}

	/** A handle moving along axis (FREE: in every direction). */
	public UI3DSnapMoveHandle(SnapTargets snapTargets, UI3DMoveAxis axis) {
		super(Kind.MOVE, axis.index);
		this.snapTargets = snapTargets;
	}

	/** The snaps of the last drag step (empty when nothing was snapped). */
	public SnapResults getLastSnapResults() {
		return lastSnapResults;
	}

	@Override
	public void begin(C3DContext context, AbstractToolDispatcher<?> td, UIVector position) {
		lastSnapResults = new SnapResults();
		super.begin(context, td, position);
	}

	@Override
	public void drag(C3DContext context, AbstractToolDispatcher<?> td, UIVector position) {
		SnapResults snaps = td.getSnapper() == null ? null : td.getSnapper().snap(context, td, position, null, snapTargets);
		lastSnapResults = snaps == null ? new SnapResults() : snaps;
		Vector3Df p = lastSnapResults.getSnapPosition();
		if (p != null) {
			Vector3Df d = p.sub(transform(td).getOrigin());
			if (axis >= 0) d = axisDir(td).mul(d.dot(axisDir(td)));
			transform(td).t(transform(td).getBasis().invert().transformDirection(d));
		} else {
			super.drag(context, td, position);
		}
	}
}
