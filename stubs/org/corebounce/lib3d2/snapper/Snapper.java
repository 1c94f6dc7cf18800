// Stand-in for the host's snapping framework (base of a tool's snapper), written from the plug-in's calls: holds the
// snap features and the on/off switch (holding the alternative key inverts it) and builds the pick data of a pointer
// position.
package org.corebounce.lib3d2.snapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DDisposable;
import org.corebounce.lib3d2.IntersectionData;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.ITarget;
import org.corebounce.ui.hid.UIVector;

public abstract class Snapper implements IC3DDisposable {
	protected List<SnapFeature> snapFeatures = new ArrayList<>();
	private boolean enabled = true;

	public boolean isEnabled(ITarget.IToolOptions options) {
		return enabled != (options != null && options.isAlternative());
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSnapFeatures(Collection<SnapFeature> features) {
		snapFeatures = new ArrayList<>(features);
	}

	public List<SnapFeature> getSnapFeatures() {
		return snapFeatures;
	}

	public void clearSnapFeatures() {
		snapFeatures.clear();
	}

	public abstract void unsnap(AbstractToolDispatcher<?> dispatcher);

	/** Snaps the pointer position pos of the viewport. */
	public SnapResults snap(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pos, List<ISnapConstraint> constraints, SnapTargets targets) {
		return snap(context, dispatcher, new IntersectionData(context, pos), constraints, targets);
	}

	protected abstract SnapResults snap(C3DContext context, AbstractToolDispatcher<?> dispatcher, IntersectionData data, List<ISnapConstraint> constraints, SnapTargets targets);

	/** The snaps at the pointer position pos, without highlighting them. */
	public SnapResults computeSnaps(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector pos, List<ISnapConstraint> constraints, SnapTargets targets) {
		return computeSnaps(context, dispatcher, new IntersectionData(context, pos), constraints, targets);
	}

	protected abstract SnapResults computeSnaps(C3DContext context, AbstractToolDispatcher<?> dispatcher, IntersectionData data, List<ISnapConstraint> constraints, SnapTargets targets);

	/** The snaps at the render position snapPos (seen from the dispatcher's viewport). */
	public abstract SnapResults computeSnaps(AbstractToolDispatcher<?> dispatcher, Vector3Df snapPos, SnapTargets targets, List<ISnapConstraint> constraints);

	@Override
	public void dispose(GL4 gl) {
		snapFeatures.clear();
	}
}
