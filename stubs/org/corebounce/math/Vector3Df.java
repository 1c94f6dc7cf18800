// Stand-in for the host's math library (3D float vector), written from the plug-in's calls: computes for real.
package org.corebounce.math;

import java.util.Arrays;

public class Vector3Df {
	public static final Vector3Df X = new Vector3Df(1, 0, 0);
	public static final Vector3Df Y = new Vector3Df(0, 1, 0);
	public static final Vector3Df Z = new Vector3Df(0, 0, 1);
	public static final Vector3Df ZERO = new Vector3Df();

	public final float[] c = new float[3];

	public Vector3Df() {}

	public Vector3Df(float x, float y, float z) {
		set(x, y, z);
	}

	public Vector3Df(double x, double y, double z) {
		set((float) x, (float) y, (float) z);
	}

	public Vector3Df(Vector3Df v) {
		set(v);
	}

	public Vector3Df(float[] v) {
		set(v);
	}

	public float x() { return c[0]; }
	public float y() { return c[1]; }
	public float z() { return c[2]; }

	/** Copies x, y, z into dst from offset. */
	public void toArray(float[] dst, int offset) {
		System.arraycopy(c, 0, dst, offset, 3);
	}

	/** Scales to the given length in place (a zero vector stays zero); answers this. */
	public Vector3Df toLength(float length) {
		normalize();
		return mulEq(length);
	}

	/** The length without the component dropAxis (0, 1, 2). */
	public float length2d(int dropAxis) {
		float s = 0;
		for (int i = 0; i < 3; i++) if (i != dropAxis) s += c[i] * c[i];
		return (float) Math.sqrt(s);
	}

	/** A copy. */
	public Vector3Df vec() {
		return new Vector3Df(this);
	}

	public Vector3Df set(float x, float y, float z) {
		c[0] = x; c[1] = y; c[2] = z;
		return this;
	}

	public Vector3Df set(Vector3Df v) {
		return set(v.c[0], v.c[1], v.c[2]);
	}

	public Vector3Df set(float[] v) {
		return set(v[0], v[1], v[2]);
	}

	public Vector3Df add(Vector3Df v) {
		return new Vector3Df(c[0] + v.c[0], c[1] + v.c[1], c[2] + v.c[2]);
	}

	public Vector3Df add(float x, float y, float z) {
		return new Vector3Df(c[0] + x, c[1] + y, c[2] + z);
	}

	/** out = this + v; answers out. */
	public Vector3Df add(Vector3Df v, Vector3Df out) {
		return out.set(c[0] + v.c[0], c[1] + v.c[1], c[2] + v.c[2]);
	}

	public Vector3Df addEq(Vector3Df v) {
		return set(c[0] + v.c[0], c[1] + v.c[1], c[2] + v.c[2]);
	}

	public Vector3Df sub(Vector3Df v) {
		return new Vector3Df(c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]);
	}

	/** out = this - v; answers out. */
	public Vector3Df sub(Vector3Df v, Vector3Df out) {
		return out.set(c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]);
	}

	public Vector3Df subEq(Vector3Df v) {
		return set(c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]);
	}

	public Vector3Df mul(float f) {
		return new Vector3Df(c[0] * f, c[1] * f, c[2] * f);
	}

	/** out = this * f (new if null); answers out. */
	public Vector3Df mul(float f, Vector3Df out) {
		return (out == null ? new Vector3Df() : out).set(c[0] * f, c[1] * f, c[2] * f);
	}

	public Vector3Df mulEq(float f) {
		return set(c[0] * f, c[1] * f, c[2] * f);
	}

	public Vector3Df divEq(float f) {
		return set(c[0] / f, c[1] / f, c[2] / f);
	}

	public Vector3Df negate() {
		return new Vector3Df(-c[0], -c[1], -c[2]);
	}

	/** out = -this (new if null). */
	public Vector3Df negate(Vector3Df out) {
		return (out == null ? new Vector3Df() : out).set(-c[0], -c[1], -c[2]);
	}

	public Vector3Df negateEq() {
		return set(-c[0], -c[1], -c[2]);
	}

	public float dot(Vector3Df v) {
		return c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2];
	}

	public float dotAbs(Vector3Df v) {
		return Math.abs(dot(v));
	}

	public Vector3Df cross(Vector3Df v) {
		return new Vector3Df(c[1] * v.c[2] - c[2] * v.c[1], c[2] * v.c[0] - c[0] * v.c[2], c[0] * v.c[1] - c[1] * v.c[0]);
	}

	/** out = this x v (new if null). */
	public Vector3Df cross(Vector3Df v, Vector3Df out) {
		return (out == null ? new Vector3Df() : out).set(cross(v));
	}

	public float lengthSquared() {
		return dot(this);
	}

	public float length() {
		return (float) Math.sqrt(lengthSquared());
	}

	/** Normalizes in place (a zero vector stays zero) and answers this. */
	public Vector3Df normalize() {
		float l = length();
		return l > 0 ? divEq(l) : this;
	}

	public float distanceSquared(Vector3Df v) {
		return sub(v).lengthSquared();
	}

	public float distance(Vector3Df v) {
		return (float) Math.sqrt(distanceSquared(v));
	}

	/** The angle to v in radians. */
	public float angle(Vector3Df v) {
		float d = dot(v) / (length() * v.length());
		return (float) Math.acos(Math.max(-1, Math.min(1, d)));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Vector3Df && Arrays.equals(c, ((Vector3Df) o).c);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(c);
	}

	@Override
	public String toString() {
		return "(" + c[0] + ", " + c[1] + ", " + c[2] + ")";
	}

	/** The same vector in double precision. */
	public Vector3D toVector3D() {
		return new Vector3D(c[0], c[1], c[2]);
	}
}
