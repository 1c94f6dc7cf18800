// Stand-in for the host renderer's helpers, written from the plug-in's calls.
package org.corebounce.lib3d2;

public final class C3DUtilities {
	private C3DUtilities() {}

	/** Disposes o (if it is disposable). */
	public static void dispose(Object o) {
		tryDispose(o);
	}

	/** Disposes o if it is disposable; answers null (for "x = tryDispose(x)"). */
	public static Object tryDispose(Object o) {
		if (o instanceof IC3DDisposable) ((IC3DDisposable) o).dispose(null);
		return null;
	}
}
