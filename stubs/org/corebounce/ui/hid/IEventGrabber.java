// Stand-in for the host framework's input-event grabber, written from the plug-in's calls: a grabber registered with
// the HIDTargetManager sees events before their target and consumes an event by returning true.
package org.corebounce.ui.hid;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;

public interface IEventGrabber {
	/** The kind of a mouse event. */
	enum State { DOWN, UP, MOVE, DRAG, DOUBLE_CLICK, WHEEL, TOOL_BEGIN }

	boolean handle(Event event);

	boolean handle(MouseEvent event, State state, int modifiers);

	boolean handle(KeyEvent event, int stateMask);
}
