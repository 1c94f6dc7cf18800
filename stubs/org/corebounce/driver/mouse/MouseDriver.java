// Stand-in for the host's mouse driver, written from the plug-in's calls: hands a viewport's SWT mouse and key events
// to its tool dispatcher (press: Begin, move with a button down: Drag, release: End, a key: first the active tools that
// filter keys, Esc: Cancel), with the modifiers
// read through the mouse scheme. A press into a viewport that did not have the focus is a first click (it brings the
// focus there); the presses after it, while the viewport keeps the focus, are further clicks.
package org.corebounce.driver.mouse;

import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.ui.hid.ITarget;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.IToolKeyFilter;
import org.corebounce.ui.hid.ITargetToolDispatcher.ToolAction;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Event;

public final class MouseDriver {
	private MouseDriver() {}

	/** Makes the viewport's events reach the tool dispatcher it holds. */
	public static void attach(C3DOnscreen onscreen) {
		final boolean[] down = new boolean[1];
		final boolean[] focused = { onscreen.isFocusControl() };
		// a press gets the focus for the viewport before it is reported: the focus counts once that press is handled
		onscreen.addListener(SWT.FocusIn, e -> e.display.asyncExec(() -> focused[0] = !onscreen.isDisposed() && onscreen.isFocusControl()));
		onscreen.addListener(SWT.FocusOut, e -> focused[0] = false);
		onscreen.addListener(SWT.MouseDown, e -> {
			down[0] = true;
			ITarget.ToolOptions o = options(e);
			o.firstClick = !focused[0];
			dispatch(onscreen, ToolAction.Begin, new UIVector(e.x, e.y), o);
		});
		onscreen.addListener(SWT.MouseMove, e -> dispatch(onscreen, down[0] ? ToolAction.Drag : ToolAction.Move, e));
		onscreen.addListener(SWT.MouseUp, e -> {
			down[0] = false;
			dispatch(onscreen, ToolAction.End, e);
		});
		onscreen.addListener(SWT.MouseEnter, e -> dispatch(onscreen, ToolAction.Enter, e));
		onscreen.addListener(SWT.MouseExit, e -> dispatch(onscreen, ToolAction.Exit, e));
		onscreen.addListener(SWT.KeyDown, e -> {
			// the active tools taking keys first (e.g. a transform tool's shortcut), in priority order
			AbstractToolDispatcher<?> ktd = dispatcher(onscreen);
			for (ITool t : ktd == null ? new ITool[0] : ktd.getPrioritizedTools())
				if (t instanceof IToolKeyFilter && ((IToolKeyFilter) t).filterKeyEvent(new KeyEvent(e))) return;
			if (e.keyCode == SWT.ESC) {
				down[0] = false;
				ITarget.ToolOptions o = options(e);
				o.esc = true;
				AbstractToolDispatcher<?> td = dispatcher(onscreen);
				if (td != null) td.dispatch(ToolAction.Cancel, UIVector.ZERO, o);
			}
		});
	}

	private static AbstractToolDispatcher<?> dispatcher(C3DOnscreen onscreen) {
		return onscreen.getToolDispatcher() instanceof AbstractToolDispatcher ? (AbstractToolDispatcher<?>) onscreen.getToolDispatcher() : null;
	}

	private static void dispatch(C3DOnscreen onscreen, ToolAction action, Event e) {
		dispatch(onscreen, action, new UIVector(e.x, e.y), options(e));
	}

	private static void dispatch(C3DOnscreen onscreen, ToolAction action, UIVector v, ITarget.ToolOptions o) {
		AbstractToolDispatcher<?> td = dispatcher(onscreen);
		if (td == null) return;
		td.setC3DContext(onscreen.getC3DContext());
		td.dispatch(action, v, o);
	}

	/** The device state of an event: double click and the modifiers' meaning in the scheme. */
	static ITarget.ToolOptions options(Event e) {
		ITarget.ToolOptions o = new ITarget.ToolOptions();
		int keys = e.stateMask & SWT.MODIFIER_MASK;
		o.doubleClick = e.count == 2;
		o.alternative = (keys & MouseScheme.getScheme().getCommand(MouseScheme.Command.TOOL_ALTERNATIVE).getBits()) != 0;
		o.alternative2 = (keys & MouseScheme.getScheme().getCommand(MouseScheme.Command.TOOL_ALTERNATIVE2).getBits()) != 0;
		for (ITarget.SelectionMode mode : new ITarget.SelectionMode[] { ITarget.SelectionMode.INVERT, ITarget.SelectionMode.ADD, ITarget.SelectionMode.SUBTRACT }) {
			int bits = MouseScheme.getScheme().getCommand(MouseScheme.Command.valueOf("SELECTION_" + mode.name())).getBits() & SWT.MODIFIER_MASK;
			if (bits != 0 && (keys & bits) == bits) {
				o.selectionMode = mode;
				break;
			}
		}
		return o;
	}
}
