// Stand-in for the host's tools' 3D user interface root, written from the plug-in's calls: holds the transform the
// tools show and edit (reference origin and basis plus translation / rotation / scale) and the nodes shown with it.
package org.corebounce.lib3d2.ui3d;

import org.corebounce.lib3d2.C3DINode;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.lib3d2.trans.C3DUI3DTransform;
import org.corebounce.math.Matrix4x4f;
import org.corebounce.math.Vector3Df;

public class UI3DRoot {
	/** The origin and axes of a reference system for a selection. */
	public static final class ReferenceSystemInfo {
		public final Vector3Df origin;
		public final Matrix4x4f basis;

		public ReferenceSystemInfo(Vector3Df origin, Matrix4x4f basis) {
			this.origin = origin;
			this.basis = basis;
		}
	}

	private final C3DUI3DTransform transform = new C3DUI3DTransform();
	private final C3DINode renderNode = new C3DINode("ui3d");
	private final C3DINode viewportNode = new C3DINode("ui3dViewport");
	private boolean showCross;

	public UI3DRoot() {
		renderNode.add(viewportNode);
	}

	public C3DUI3DTransform getTransform() {
		return transform;
	}

	/** Clears the transform (no translation, rotation or scale). */
	public void reset() {
		transform.resetTRS();
	}

	public void showCross(boolean show) {
		showCross = show;
	}

	public boolean isCrossShown() {
		return showCross;
	}

	/** Places the UI at origin with the axes of basis. */
	public void refreshTransform(Vector3Df origin, Matrix4x4f basis) {
		if (origin != null) transform.setOrigin(origin);
		if (basis != null) transform.setBasis(basis);
	}

	public C3DNode getRenderNode() {
		return renderNode;
	}

	/** Nodes drawn in viewport (screen) space. */
	public void addViewportNode(C3DNode node) { viewportNode.add(node); }
	public void removeViewportNode(C3DNode node) { viewportNode.remove(node); }

	/** Nodes drawn in the scene. */
	public void addRenderNode(C3DNode node) { renderNode.add(node); }
	public void removeRenderNode(C3DNode node) { renderNode.remove(node); }

	/** The object a selected element stands for when transforming (the element itself here). */
	public static Object trySubstituteWithMutableObject(Object o) {
		return o;
	}
}
