// Stand-in for the host renderer's screen-oriented group, written from the plug-in's calls: children drawn facing
// the screen (billboards); preRender / postRender bracket drawing in its frame.
package org.corebounce.lib3d2.trans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DNode;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

public class C3DScreenOriented extends C3DNode {
	private final boolean pixelUnits;
	private final List<C3DNode> children;

	/** pixelUnits: coordinates are screen pixels (else render units). */
	public C3DScreenOriented(String name, boolean pixelUnits, C3DNode[] children) {
		super(name);
		this.pixelUnits = pixelUnits;
		this.children = new ArrayList<>(Arrays.asList(children));
	}

	public boolean isPixelUnits() {
		return pixelUnits;
	}

	/** Enters the screen-facing frame: the model-view stack gets a frame of its own. */
	public void preRender(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState state) {
		matrices.getMv().pushMatrix();
		matrices.getMv().loadIdentity();
	}

	public void postRender(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState state) {
		matrices.getMv().popMatrix();
	}

	@Override
	protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState state) {
		preRender(gl, context, matrices, state);
		for (C3DNode child : children)
			child.renderNode(gl, context, matrices, state);
		postRender(gl, context, matrices, state);
	}

	@Override
	public void disposeThisAndAllChildren() {
		for (C3DNode child : children)
			child.disposeThisAndAllChildren();
		super.disposeThisAndAllChildren();
	}
}
