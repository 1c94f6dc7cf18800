// Stand-in for the host renderer's scene-graph node, written from the plug-in's calls; nothing is drawn.
package org.corebounce.lib3d2;

import javax.media.opengl.GL4;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

public abstract class C3DNode {
	private final String name;
	private boolean rendering = true;
	private boolean disposed;

	protected C3DNode(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	public void enableRendering(boolean on) { rendering = on; }
	public boolean isRenderingEnabled() { return rendering; }

	/** Draws the node (called by the renderer; the stand-in renderer draws nothing). */
	protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState state) {}

	public C3DBoundingBox getLocalBoundingBox() { return null; }

	protected void disposeInternal(GL4 gl) {}

	public void disposeThisAndAllChildren() {
		disposeInternal(null);
		disposed = true;
	}

	public boolean isDisposed() { return disposed; }

	private C3DScene.SceneGraphUnit unit;

	/** Puts the node into the scene-graph unit of a scene (out of its previous one). */
	public void setUnit(C3DScene.SceneGraphUnit newUnit) {
		if (unit != null)
			unit.remove(this);
		unit = newUnit;
		if (newUnit != null)
			newUnit.add(this);
	}

	/** Draws the node now, when rendering is enabled and it is not disposed. */
	public void renderNode(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState state) {
		if (rendering && !disposed)
			render(gl, context, matrices, state);
	}

	/** Leaves its unit and frees what it holds. */
	public void dispose() {
		setUnit(null);
		disposeThisAndAllChildren();
	}
}
