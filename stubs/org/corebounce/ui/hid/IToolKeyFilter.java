// Stand-in for the host's input-device layer, written from the plug-in's calls: a tool that takes key events first.
package org.corebounce.ui.hid;

import org.eclipse.swt.events.KeyEvent;

public interface IToolKeyFilter {
	/** true when the key was consumed. */
	boolean filterKeyEvent(KeyEvent e);
}
