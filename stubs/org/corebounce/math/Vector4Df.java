// Stand-in for the host's math library (4D float vector, e.g. a plane a*x+b*y+c*z+d), written from the plug-in's calls.
package org.corebounce.math;

public class Vector4Df {
	public final float[] c = new float[4];

	public Vector4Df() {}

	public Vector4Df(float x, float y, float z, float w) {
		set(x, y, z, w);
	}

	public Vector4Df set(float x, float y, float z, float w) {
		c[0] = x; c[1] = y; c[2] = z; c[3] = w;
		return this;
	}

	public float x() { return c[0]; }
	public float y() { return c[1]; }
	public float z() { return c[2]; }
	public float w() { return c[3]; }
}
