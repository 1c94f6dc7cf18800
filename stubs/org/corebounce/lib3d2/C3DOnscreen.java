// Stand-in for the host renderer's onscreen viewport, written from the plug-in's calls. It is a plain SWT canvas
// (no OpenGL): it paints a blank background in the context's background color and holds the viewport state
// (context with its camera, id, render-mode actions, tool dispatcher). It is the camera-navigation target of
// HIDTargetManager while it has the focus (or was made last).
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.lib3d2.ui.RenderModeActions;
import org.corebounce.threads.Exec;
import org.corebounce.ui.hid.HIDTargetManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class C3DOnscreen extends Canvas implements IC3DRenderHost {
	/** The overlay drawn over the 3D view (info display, compass). */
	public static class Headup {
		private C3DColor backgroundColor;

		public void setBackgroundColor(C3DColor color) { backgroundColor = color; }
		public C3DColor getBackgroundColor() { return backgroundColor; }
	}

	private static int viewportCount;

	private final C3DContext context;
	private final Headup headup = new Headup();
	private final C3DOrigin defaultOrigin = new C3DOrigin();
	private String id;
	private RenderModeActions renderModeActions;
	private Object toolDispatcher;

	public C3DOnscreen(Composite parent, int style, IC3DPreferencesCallback preferences) {
		super(parent, style | SWT.NO_BACKGROUND);
		context = new C3DContext(this, preferences);
		final C3DCameras cameras = preferences == null ? null : preferences.getCameras();
		context.setCamera(new C3DCameras.Camera(preferences, cameras, "Viewport " + (++viewportCount), C3DCameras.Defaults.Perspective.getState()));
		addListener(SWT.Paint, e -> {
			final Color bg = new Color(e.display, context.backgroundColor.getRGB());
			e.gc.setBackground(bg);
			e.gc.fillRectangle(getClientArea());
			bg.dispose();
		});
		addListener(SWT.Resize, e -> context.setViewportSize(getClientArea().width, getClientArea().height));
		addListener(SWT.FocusIn, e -> HIDTargetManager.getDefault().setTarget(this));
		addListener(SWT.MouseDown, e -> HIDTargetManager.getDefault().setTarget(this));
		addListener(SWT.Dispose, e -> {
			HIDTargetManager.getDefault().removeTarget(this);
			context.setRenderCore(null);
		});
		HIDTargetManager.getDefault().setTarget(this);
		org.corebounce.driver.mouse.MouseDriver.attach(this);
	}

	/** The context of the viewport that has the keyboard focus, or null. */
	public static C3DContext getFocusContext() {
		org.eclipse.swt.widgets.Display display = org.eclipse.swt.widgets.Display.getCurrent();
		Object focus = display == null ? null : display.getFocusControl();
		return focus instanceof C3DOnscreen ? ((C3DOnscreen) focus).context : null;
	}

	@Override
	public C3DContext getC3DContext() {
		return context;
	}

	public Headup getHeadup() {
		return headup;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	/** Whether the head-up overlay is shown; subclasses turn it on. */
	public boolean useHeadup() {
		return false;
	}

	/** Makes this viewport use its tool dispatcher; subclasses that have one set it here. */
	public void setTargetTD() {
	}

	public void setToolDispatcher(Object dispatcher) {
		toolDispatcher = dispatcher;
	}

	public Object getToolDispatcher() {
		return toolDispatcher;
	}

	public void setRenderModeActions(RenderModeActions actions) {
		renderModeActions = actions;
	}

	public RenderModeActions getRenderModeActions() {
		return renderModeActions;
	}

	/** The origin of the shown scene's render coordinates. */
	public C3DOrigin getOrigin() {
		final C3DOrigin origin = context.getRenderCore() instanceof C3DScene ? ((C3DScene) context.getRenderCore()).getOrigin() : null;
		return origin != null ? origin : defaultOrigin;
	}

	@Override
	public void doRedraw(Exec mode) {
		if (isDisposed())
			return;
		if (mode == Exec.SYNC && Display.getCurrent() == getDisplay()) {
			redraw();
			update();
		} else {
			getDisplay().asyncExec(() -> {
				if (!isDisposed())
					redraw();
			});
		}
	}

	public void requestRedraw() {
		doRedraw(Exec.ASYNC);
	}
}
