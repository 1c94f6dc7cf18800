// Stand-in for the host renderer's vertex-buffer builder, written from the plug-in's calls: collects vertices; nothing
// is drawn.
package org.corebounce.lib3d2.buffers;

import javax.media.opengl.GL4;

import org.corebounce.lib3d2.C3DContext;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

public class C3DVboBuilder {
	private org.corebounce.collections.FloatList vertices = new org.corebounce.collections.FloatList();
	private int count;

	public void beginUpdate() {
		vertices = new org.corebounce.collections.FloatList();
		count = 0;
	}

	public void vertex(float[] v) {
		vertex(v, 0);
	}

	public void vertex(float[] v, int offset) {
		for (int i = 0; i < 3; i++) vertices.add(v[offset + i]);
		count++;
	}

	public int getVertexCount() { return count; }

	/** Ends the update; mode 0 points, 1 lines. */
	public void endUpdateAndDraw(C3DContext context, GL4 gl, IRenderer.IImmutableState state, MatricesStack matrices, int mode) {}

	public void dispose(GL4 gl) {
		count = 0;
	}
}
