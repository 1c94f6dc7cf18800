// Stand-in for the host's math library, written from the plug-in's calls.
package org.corebounce.math;

public final class BasisUtilities {
	private BasisUtilities() {}

	/** The world axes. */
	public static final Matrix4x4f CARTESIAN_BASIS = new Matrix4x4f();
}
