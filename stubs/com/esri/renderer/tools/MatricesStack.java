// Stand-in for the host renderer's matrix stacks, written from the plug-in's calls: the model-view and projection
// stacks of 4x4 matrices (column-major, as OpenGL takes them).
package com.esri.renderer.tools;

import java.util.ArrayDeque;
import java.util.Deque;

public class MatricesStack {
	/** A stack of 4x4 matrices; operations multiply the top from the right. */
	public static final class Stack {
		private final Deque<float[]> saved = new ArrayDeque<>();
		private float[] top = identity();

		private static float[] identity() {
			return new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
		}

		public void pushMatrix() { saved.push(top.clone()); }
		public void popMatrix() { top = saved.pop(); }
		public void loadIdentity() { top = identity(); }

		public void load(float[] m) { top = m.clone(); }

		public void multiply(float[] m) {
			final float[] r = new float[16];
			for (int c = 0; c < 4; c++)
				for (int row = 0; row < 4; row++) {
					float v = 0;
					for (int k = 0; k < 4; k++)
						v += top[k * 4 + row] * m[c * 4 + k];
					r[c * 4 + row] = v;
				}
			top = r;
		}

		public void translate(float x, float y, float z) {
			multiply(new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1 });
		}

		public void scale(float x, float y, float z) {
			multiply(new float[] { x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1 });
		}

		/** Rotates by angle degrees about the axis (x, y, z). */
		public void rotate(float angle, float x, float y, float z) {
			final float len = (float) Math.sqrt(x * x + y * y + z * z);
			x /= len; y /= len; z /= len;
			final float c = (float) Math.cos(Math.toRadians(angle)), s = (float) Math.sin(Math.toRadians(angle)), t = 1 - c;
			multiply(new float[] { t * x * x + c, t * x * y + s * z, t * x * z - s * y, 0, t * x * y - s * z, t * y * y + c, t * y * z + s * x, 0,
					t * x * z + s * y, t * y * z - s * x, t * z * z + c, 0, 0, 0, 0, 1 });
		}

		/** The top matrix, into out when given (16 floats). */
		public float[] current(float[] out) {
			final float[] r = out != null ? out : new float[16];
			System.arraycopy(top, 0, r, 0, 16);
			return r;
		}
	}

	private final Stack mv = new Stack(), proj = new Stack();

	public Stack getMv() { return mv; }
	public Stack getProj() { return proj; }
	public float[] getMvCurrent(float[] out) { return mv.current(out); }
	public float[] getProjCurrent(float[] out) { return proj.current(out); }
}
