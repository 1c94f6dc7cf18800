// Stand-in for the host's math library (3D double vector), written from the plug-in's calls.
package org.corebounce.math;

public class Vector3D {
	public final double[] c = new double[3];

	public Vector3D() {}

	public Vector3D(double x, double y, double z) {
		c[0] = x; c[1] = y; c[2] = z;
	}

	public double x() { return c[0]; }
	public double y() { return c[1]; }
	public double z() { return c[2]; }

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ", " + c[2] + ")";
	}

	public Vector3D sub(Vector3D v) {
		return new Vector3D(c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]);
	}
}
