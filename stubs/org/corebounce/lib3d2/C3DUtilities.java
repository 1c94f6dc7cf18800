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

	/** The 3D views open on the display (all share the scene data). */
	public static java.util.List<C3DOnscreen> getSharedCanvases() {
		java.util.List<C3DOnscreen> result = new java.util.ArrayList<>();
		org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getCurrent();
		if (display != null)
			for (org.eclipse.swt.widgets.Shell shell : display.getShells())
				collect(shell, result);
		return result;
	}

	private static void collect(org.eclipse.swt.widgets.Control control, java.util.List<C3DOnscreen> result) {
		if (control instanceof C3DOnscreen)
			result.add((C3DOnscreen) control);
		if (control instanceof org.eclipse.swt.widgets.Composite)
			for (org.eclipse.swt.widgets.Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren())
				collect(child, result);
	}

	private static C3DOnscreen fullScreenSource, fullScreenView;

	/** Remembers the onscreen shown fullscreen and the one it was taken from. */
	public static void recordFullScreenView(C3DOnscreen from, C3DOnscreen fullScreen) {
		fullScreenSource = from;
		fullScreenView = fullScreen;
	}

	/** Forgets the fullscreen view; the view it was taken from becomes the active part again. */
	public static void clearFullScreenView() {
		final C3DOnscreen source = fullScreenSource;
		fullScreenSource = null;
		fullScreenView = null;
		if (source == null || source.isDisposed())
			return;
		source.getShell().setActive();
		for (org.eclipse.ui.IViewPart view : org.corebounce.ui.WorkbenchUtilities.getViews(org.eclipse.ui.IViewPart.class, false))
			if (view instanceof IC3DOnscreenProvider && ((IC3DOnscreenProvider) view).getOnscreen() == source)
				org.corebounce.ui.WorkbenchUtilities.activate(view);
	}
}
