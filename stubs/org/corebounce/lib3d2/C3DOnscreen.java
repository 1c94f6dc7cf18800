// Stand-in for the host renderer's onscreen viewport, written from the plug-in's calls. It is a plain SWT composite
// drawn on by no OpenGL: it paints a blank background in the context's background color and holds the viewport state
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class C3DOnscreen extends Composite implements IC3DRenderHost {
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
		addListener(SWT.Resize, e -> {
			clientArea = getClientArea();
			context.setViewportSize(clientArea.width, clientArea.height);
			resize();
		});
		addListener(SWT.FocusIn, e -> HIDTargetManager.getDefault().setTarget(this));
		addListener(SWT.MouseDown, e -> HIDTargetManager.getDefault().setTarget(this));
		addListener(SWT.Dispose, e -> {
			HIDTargetManager.getDefault().removeTarget(this);
			disposeInternal();
			context.setRenderCore(null);
		});
		HIDTargetManager.getDefault().setTarget(this);
		org.corebounce.driver.mouse.MouseDriver.attach(this);
	}

	/** As the five-argument form; sharedContext tells whether it shares the main viewport's GL context (the stand-in has none). */
	public C3DOnscreen(Composite parent, int style, org.corebounce.lib3d2.units.C3DRenderCore scene, boolean useHeadup, IC3DPreferencesCallback preferences, boolean sharedContext) {
		this(parent, style, scene, useHeadup, preferences);
	}

	/** A viewport showing scene from the start. */
	public C3DOnscreen(Composite parent, int style, org.corebounce.lib3d2.units.C3DRenderCore scene, boolean useHeadup, IC3DPreferencesCallback preferences) {
		this(parent, style, preferences);
		headupShown = useHeadup;
		context.setRenderCore(scene);
	}

	// ---- the render loop: numRender passes per frame, each between preRender and postRender (the stand-in
	// canvas has no GL context, so the loop does not run; its settings are kept)

	/** The client area as of the last resize. */
	protected org.eclipse.swt.graphics.Rectangle clientArea = new org.eclipse.swt.graphics.Rectangle(0, 0, 0, 0);
	/** How many passes (e.g. tiles) a frame draws. */
	protected int numRender = 1;
	private boolean headupShown;
	private boolean customScrolling;
	private ScrollManager scrollManager;

	public void setNumRender(int numRender) {
		this.numRender = numRender;
		requestRedraw();
	}

	/** Called after the canvas changed size (clientArea is up to date). */
	protected void resize() {
	}

	protected void preRender(javax.media.opengl.GL4 gl, int index, com.esri.renderer.tools.MatricesStack mvstack, com.esri.renderer.IRenderer.IImmutableState state) {
	}

	protected void postRender(javax.media.opengl.GL4 gl, int index, com.esri.renderer.tools.MatricesStack mvstack, com.esri.renderer.IRenderer.IImmutableState state) {
	}

	/** Called while the canvas is disposed, before it leaves its scene. */
	protected void disposeInternal() {
	}

	/** Makes the canvas's GL context current on this thread (the stand-in canvas has none). */
	public void makeContextCurrent() {
	}

	public void releaseContext() {
	}

	public float getWidth() {
		return clientArea.width;
	}

	public float getHeight() {
		return clientArea.height;
	}

	public float getAspectRatio() {
		return viewportTooSmall() ? 1 : getWidth() / getHeight();
	}

	protected boolean viewportTooSmall() {
		return clientArea.width < 1 || clientArea.height < 1;
	}

	/** With custom scrolling the owner moves the content by the scroll bar (getScrollManager). */
	public void setCustomScrolling(boolean customScrolling) {
		this.customScrolling = customScrolling;
	}

	public boolean isCustomScrolling() {
		return customScrolling;
	}

	public ScrollManager getScrollManager() {
		if (scrollManager == null)
			scrollManager = new ScrollManager();
		return scrollManager;
	}

	/** The canvas's horizontal scroll bar (style SWT.H_SCROLL). */
	public final class ScrollManager {
		private org.eclipse.swt.widgets.ScrollBar bar() {
			return getHorizontalBar();
		}

		/** Range min..max, of which thumb is seen. */
		public void setHScroll(int min, int max, int thumb) {
			if (bar() == null)
				return;
			bar().setValues(bar().getSelection(), min, Math.max(max, min + 1), Math.max(1, thumb), Math.max(1, thumb / 10), Math.max(1, thumb));
		}

		public void setHPosition(int position) {
			if (bar() != null)
				bar().setSelection(position);
		}

		public int getHPosition() {
			return bar() == null ? 0 : bar().getSelection();
		}

		public void setHScrollVisible(boolean visible) {
			if (bar() != null)
				bar().setVisible(visible);
		}

		public void addSelectionListener(org.eclipse.swt.events.SelectionListener listener) {
			if (bar() != null)
				bar().addSelectionListener(listener);
		}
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
		return headupShown;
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

	/** Whether a camera animation is running; the stand-in camera jumps to its target, so none ever runs. */
	public boolean isAnimationRunning() {
		return false;
	}
}
