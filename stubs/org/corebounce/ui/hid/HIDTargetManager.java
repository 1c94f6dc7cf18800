// Stand-in for the host's input-device layer, written from the plug-in's calls: the current viewport target (camera
// navigation goes to it), the event grabbers that see events first, and the controls whose events reach tools.
package org.corebounce.ui.hid;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.lib3d2.C3DOnscreen;
import org.eclipse.swt.widgets.Control;

public final class HIDTargetManager {
	/** How long a navigation request waits for a target, in milliseconds. */
	public static final long DEFAULT_TIMEOUT_MS = 1000;

	private static final HIDTargetManager DEFAULT = new HIDTargetManager();

	private final Map<Control, Boolean> controls = Collections.synchronizedMap(new WeakHashMap<>());
	private final List<IEventGrabber> grabbers = new CopyOnWriteArrayList<>();
	private volatile C3DOnscreen target;

	public static HIDTargetManager getDefault() {
		return DEFAULT;
	}

	/** The camera navigation of a viewport: zooming moves its camera. */
	public static final class CameraNavigation {
		private final C3DOnscreen onscreen;

		CameraNavigation(C3DOnscreen onscreen) {
			this.onscreen = onscreen;
		}

		/** Zooms by delta (negative: in); the other arguments (a position, animation flags) do not change the result here. */
		public CameraNavigation addToZoom(float delta, Object position, boolean animate, boolean redraw) {
			if (onscreen != null && !onscreen.isDisposed())
				onscreen.getC3DContext().addToZoom(delta);
			return this;
		}
	}

	public void setTarget(C3DOnscreen onscreen) {
		target = onscreen;
	}

	public void removeTarget(C3DOnscreen onscreen) {
		if (target == onscreen)
			target = null;
	}

	public C3DOnscreen getTarget() {
		return target;
	}

	/** The navigation of the given viewport, or of the current target when null (none: navigation does nothing). */
	public CameraNavigation requestCameraNavigation(C3DOnscreen onscreen, long timeoutMs) {
		return new CameraNavigation(onscreen != null ? onscreen : target);
	}

	public void addEventGrabber(IEventGrabber grabber) {
		if (!grabbers.contains(grabber))
			grabbers.add(grabber);
	}

	public void removeEventGrabber(IEventGrabber grabber) {
		grabbers.remove(grabber);
	}

	public List<IEventGrabber> getEventGrabbers() {
		return Collections.unmodifiableList(grabbers);
	}

	/** Registers control; keys tells whether its key events go to the tools too. */
	public void registerControl(Control control, boolean keys) {
		controls.put(control, keys);
	}

	public void unregisterControl(Control control) {
		controls.remove(control);
	}
}
