// Stand-in for the host's 3D scene-graph types, written from the plug-in's calls.
package org.corebounce.lib3d2.trans;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The world-coordinate offset of the render coordinates (render = world - offset, in floats).
 * Moving it tells every registered relocatable.
 */
public class C3DOrigin {
	private final double[] offset = new double[3];
	private final List<IC3DRelocatable> relocatables = new CopyOnWriteArrayList<>();

	public void addRelocatable(IC3DRelocatable relocatable) {
		if (!relocatables.contains(relocatable)) {
			relocatables.add(relocatable);
		}
	}

	public void removeRelocatable(IC3DRelocatable relocatable) {
		relocatables.remove(relocatable);
	}

	/** Copies the offset into result and returns it. */
	public double[] getOffset(double[] result) {
		System.arraycopy(offset, 0, result, 0, 3);
		return result;
	}

	/** Takes over the origin the provider keeps (under the key in its stored state): moves this origin onto it. */
	public void loadFromStore(IC3DOriginProvider provider, String key) {
		double[] target = new double[3];
		provider.getOrigin().getOffset(target);
		move(target[0] - offset[0], target[1] - offset[1], target[2] - offset[2]);
	}

	/** Moves the origin by the given world-coordinate amount. */
	public void move(double dx, double dy, double dz) {
		offset[0] += dx;
		offset[1] += dy;
		offset[2] += dz;
		for (IC3DRelocatable r : relocatables) {
			r.relocate(dx, dy, dz);
		}
	}

	public double[] render2wc(float[] render) {
		double[] wc = new double[render.length];
		for (int i = 0; i < render.length; i++) {
			wc[i] = render[i] + offset[i % 3];
		}
		return wc;
	}

	public float[] wc2render(double[] wc) {
		float[] render = new float[wc.length];
		for (int i = 0; i < wc.length; i++) {
			render[i] = (float) (wc[i] - offset[i % 3]);
		}
		return render;
	}

	public org.corebounce.math.Vector3D render2wc(org.corebounce.math.Vector3Df render) {
		final double[] wc = render2wc(render.c);
		return new org.corebounce.math.Vector3D(wc[0], wc[1], wc[2]);
	}

	public org.corebounce.math.Vector3Df wc2render(org.corebounce.math.Vector3D wc) {
		final float[] render = wc2render(wc.c);
		return new org.corebounce.math.Vector3Df(render[0], render[1], render[2]);
	}

	/** The render y of a world y. */
	public float wc2renderY(double wcY) {
		return (float) (wcY - offset[1]);
	}
}
