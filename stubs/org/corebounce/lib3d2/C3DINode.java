// Stand-in for the host renderer's inner scene-graph node (holds children), written from the plug-in's calls.
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.media.opengl.GL4;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

public class C3DINode extends C3DNode {
	private final List<C3DNode> children = new ArrayList<>();

	public C3DINode(String name) {
		super(name);
	}

	public void add(C3DNode child) {
		if (!children.contains(child)) children.add(child);
	}

	public void remove(C3DNode child) {
		children.remove(child);
	}

	public List<C3DNode> getChildren() {
		return Collections.unmodifiableList(children);
	}

	@Override
	protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState state) {
		if (!isRenderingEnabled()) return;
		for (C3DNode c : children) c.render(gl, context, matrices, state);
	}

	@Override
	public void disposeThisAndAllChildren() {
		for (C3DNode c : children) c.disposeThisAndAllChildren();
		children.clear();
		super.disposeThisAndAllChildren();
	}
}
