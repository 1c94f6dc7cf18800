// Stand-in for the host renderer's OpenGL version check, written from the plug-in's calls. The stand-in canvas
// draws without OpenGL, so it needs no GL version: the check is off and the minimum is met.
package org.corebounce.lib3d2;

public final class C3DGLVersion {
	private C3DGLVersion() {}

	public static boolean doGLVersionCheck() { return false; }
	public static boolean hasMinimumGLVersion() { return !doGLVersionCheck() || versionMajor() > 4 || (versionMajor() == 4 && versionMinor() >= 1); }
	public static int versionMajor() { return 0; }
	public static int versionMinor() { return 0; }
	public static int versionMinorBis() { return 0; }
	public static String vendor() { return "none"; }
	public static String renderer() { return "SWT canvas"; }
}
