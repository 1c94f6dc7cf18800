// Stand-in for the host's math library (4x4 float matrix, column vectors: v' = M * v), written from the plug-in's calls.
package org.corebounce.math;

import java.util.Arrays;

public class Matrix4x4f {
	/** Row-major: m[row * 4 + col]. */
	public final float[] m = new float[16];

	public Matrix4x4f() {
		setIdentity();
	}

	public Matrix4x4f(Matrix4x4f o) {
		set(o);
	}

	public Matrix4x4f setIdentity() {
		Arrays.fill(m, 0);
		m[0] = m[5] = m[10] = m[15] = 1;
		return this;
	}

	public Matrix4x4f set(Matrix4x4f o) {
		System.arraycopy(o.m, 0, m, 0, 16);
		return this;
	}

	public Matrix4x4f copy() {
		return new Matrix4x4f(this);
	}

	public float get(int row, int col) {
		return m[row * 4 + col];
	}

	public void set(int row, int col, float v) {
		m[row * 4 + col] = v;
	}

	public Vector3Df getRowVec(int row) {
		return new Vector3Df(m[row * 4], m[row * 4 + 1], m[row * 4 + 2]);
	}

	public Vector3Df getColumnVec(int col) {
		return new Vector3Df(m[col], m[4 + col], m[8 + col]);
	}

	public void setColumnVec(int col, Vector3Df v) {
		m[col] = v.c[0]; m[4 + col] = v.c[1]; m[8 + col] = v.c[2];
	}

	/** a * b. */
	public static Matrix4x4f multiply(Matrix4x4f a, Matrix4x4f b, Matrix4x4f result) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				float s = 0;
				for (int k = 0; k < 4; k++) s += a.m[i * 4 + k] * b.m[k * 4 + j];
				r[i * 4 + j] = s;
			}
		if (result == null) result = new Matrix4x4f();
		System.arraycopy(r, 0, result.m, 0, 16);
		return result;
	}

	/** this = this * o; answers this. */
	public Matrix4x4f mulEq(Matrix4x4f o) {
		return multiply(this, o, this);
	}

	/** this = this * T(x, y, z). */
	public Matrix4x4f translate(float x, float y, float z) {
		Matrix4x4f t = new Matrix4x4f();
		t.m[3] = x; t.m[7] = y; t.m[11] = z;
		return mulEq(t);
	}

	/** this = this * S(x, y, z). */
	public Matrix4x4f scale(float x, float y, float z) {
		Matrix4x4f s = new Matrix4x4f();
		s.m[0] = x; s.m[5] = y; s.m[10] = z;
		return mulEq(s);
	}

	/** this = this * R(angle in radians about the axis (x, y, z)); tmp receives R. */
	public Matrix4x4f rotate(float angle, float x, float y, float z, Matrix4x4f tmp) {
		if (tmp == null) tmp = new Matrix4x4f();
		rotation(angle, x, y, z, tmp);
		return mulEq(tmp);
	}

	public static Matrix4x4f rotation(float angle, float x, float y, float z, Matrix4x4f r) {
		float l = (float) Math.sqrt(x * x + y * y + z * z);
		x /= l; y /= l; z /= l;
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1 - c;
		r.setIdentity();
		r.m[0] = t * x * x + c;     r.m[1] = t * x * y - s * z; r.m[2] = t * x * z + s * y;
		r.m[4] = t * x * y + s * z; r.m[5] = t * y * y + c;     r.m[6] = t * y * z - s * x;
		r.m[8] = t * x * z - s * y; r.m[9] = t * y * z + s * x; r.m[10] = t * z * z + c;
		return r;
	}

	/** out = M * (in, 1) for a point; in and out may be the same array. */
	public float[] multiply3(float[] in, float[] out) {
		float x = in[0], y = in[1], z = in[2];
		out[0] = m[0] * x + m[1] * y + m[2] * z + m[3];
		out[1] = m[4] * x + m[5] * y + m[6] * z + m[7];
		out[2] = m[8] * x + m[9] * y + m[10] * z + m[11];
		return out;
	}

	public Vector3Df transform(Vector3Df v) {
		return new Vector3Df(multiply3(v.c, new float[3]));
	}

	/** out = M * (in, 0) for a direction. */
	public Vector3Df transformDirection(Vector3Df v) {
		float x = v.c[0], y = v.c[1], z = v.c[2];
		return new Vector3Df(m[0] * x + m[1] * y + m[2] * z, m[4] * x + m[5] * y + m[6] * z, m[8] * x + m[9] * y + m[10] * z);
	}

	/** The inverse (general 4x4, by Gauss-Jordan); the identity when singular. */
	public Matrix4x4f invert() {
		double[][] a = new double[4][8];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) a[i][j] = m[i * 4 + j];
			a[i][4 + i] = 1;
		}
		for (int col = 0; col < 4; col++) {
			int piv = col;
			for (int r = col + 1; r < 4; r++) if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) piv = r;
			if (Math.abs(a[piv][col]) < 1e-12) return new Matrix4x4f();
			double[] t = a[col]; a[col] = a[piv]; a[piv] = t;
			double d = a[col][col];
			for (int j = 0; j < 8; j++) a[col][j] /= d;
			for (int r = 0; r < 4; r++)
				if (r != col) {
					double f = a[r][col];
					for (int j = 0; j < 8; j++) a[r][j] -= f * a[col][j];
				}
		}
		Matrix4x4f inv = new Matrix4x4f();
		for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) inv.m[i * 4 + j] = (float) a[i][4 + j];
		return inv;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Matrix4x4f && Arrays.equals(m, ((Matrix4x4f) o).m);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(m);
	}
}
