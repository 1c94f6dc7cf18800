// Stand-in for the host framework's shared hover state, written from the plug-in's calls: the object the mouse is
// over (e.g. an attribute row) and the color hovered objects are tinted with; listeners are told of each change.
package org.corebounce.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;

public class HoverObjectControl {
	public static final HoverObjectControl instance = new HoverObjectControl();

	/** The tint of the hovered object, null for none. */
	public Color color = new Color(org.corebounce.lib3d2.preferences.PreferenceConstants.HIGHLIGHT_COLOR);
	/** The hovered object, null while none. */
	public Object currentHover;
	private final List<MouseTrackListener> listeners = new CopyOnWriteArrayList<>();

	public void addHoverListener(MouseTrackListener l) {
		if (!listeners.contains(l)) listeners.add(l);
	}

	public void removeHoverListener(MouseTrackListener l) {
		listeners.remove(l);
	}

	/** The mouse entered hover (owner: the object it belongs to, if any). */
	public void mouseEnter(Object hover, Object owner, MouseEvent event) {
		currentHover = hover;
		fire();
	}

	public void mouseExit(MouseEvent event) {
		currentHover = null;
		fire();
	}

	/** Tells each listener to refresh (mouseEnter with no event). */
	private void fire() {
		for (MouseTrackListener l : listeners)
			l.mouseEnter(null);
	}
}
