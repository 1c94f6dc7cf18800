// Stand-in for the host's tools' 3D user interface, written from the plug-in's calls: a set of handles shown at the UI
// root (picked by the pointer).
package org.corebounce.lib3d2.ui3d;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.jface.viewers.IStructuredSelection;

public class UI3DComponent {
	/** What the snapping handles snap to (null when the component does not snap). */
	public SnapTargets snapTargets;

	protected final List<IUI3DHandle> handles = new ArrayList<>();
	private final C3DINode node = new C3DINode(getClass().getSimpleName());
	private UI3DRoot root;
	private boolean handlesVisible = true, hideOnEmptySelection = true, cross = true, enabled = true, individually;
	private float alpha = 1;
	private final Vector3Df position = new Vector3Df();

	protected void addHandle(IUI3DHandle h) {
		handles.add(h);
		node.add(h.getRenderNode());
	}

	public List<IUI3DHandle> getHandles() {
		return handles;
	}

	public void activate(UI3DRoot root) {
		this.root = root;
		root.addRenderNode(node);
	}

	public void deactivate() {
		if (root != null) root.removeRenderNode(node);
		root = null;
	}

	public UI3DRoot getRoot() {
		return root;
	}

	public void setHandlesVisible(boolean visible) {
		handlesVisible = visible;
		for (IUI3DHandle h : handles)
			if (h instanceof UI3DAbstractHandle) ((UI3DAbstractHandle) h).setVisible(visible && enabled);
	}

	public boolean areHandlesVisible() { return handlesVisible; }
	public void setHideOnEmptySelection(boolean hide) { hideOnEmptySelection = hide; }
	public void setAlpha(float alpha) { this.alpha = alpha; }
	public float getAlpha() { return alpha; }
	public void useCross(boolean use) { cross = use; }

	public void setPosition(Vector3Df p, boolean animate) {
		position.set(p);
	}

	/** The handle under the pointer (the nearest one), or null. */
	public IUI3DHandle pickHandle(C3DContext context, AbstractToolDispatcher<?> td, UIVector pos) {
		if (!handlesVisible || root == null || context == null) return null;
		IUI3DHandle best = null;
		float bestD = Float.MAX_VALUE;
		for (IUI3DHandle h : handles) {
			float d = h.intersects(context, td, pos, bestD);
			if (d < bestD) {
				bestD = d;
				best = h;
			}
		}
		return best;
	}

	/** The free snapping move handle, or null. */
	public IUI3DHandle getFreeSnapHandle() {
		for (IUI3DHandle h : handles) if (h instanceof UI3DSnapMoveHandle) return h;
		return null;
	}

	/** out = the direction in (in the root's axes) in render axes. */
	public void directionToRenderSpace(Vector3Df in, Vector3Df out) {
		Matrix4x4f b = root != null ? root.getTransform().getBasis() : new Matrix4x4f();
		out.set(b.transformDirection(in));
	}

	/** Enabled when something is selected (or when the component shows without a selection). */
	public void updateWithSelection(AbstractToolDispatcher<?> td) {
		int n = td.getSelectionProvider() != null && td.getSelectionProvider().getSelection() instanceof IStructuredSelection
				? ((IStructuredSelection) td.getSelectionProvider().getSelection()).size() : 0;
		enabled = n > 0 || !hideOnEmptySelection;
		individually = n > 1;
		setHandlesVisible(handlesVisible);
	}

	public boolean isEnabled() { return enabled; }

	/** Whether several objects are selected (each may then be transformed about its own origin). */
	public boolean canTransformIndividually() { return individually; }

	/** Places the handles at origin with the axes of basis. */
	public void refresh(AbstractToolDispatcher<?> td, Vector3Df origin, Matrix4x4f basis) {
		if (td.getUIRoot() != null) td.getUIRoot().refreshTransform(origin, basis);
	}
}
