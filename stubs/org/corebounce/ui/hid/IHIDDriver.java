// Stand-in for the host framework's input-device driver, written from the plug-in's calls.
package org.corebounce.ui.hid;

public interface IHIDDriver {
	/** A part that can show the input-device settings menu. */
	interface IHIDShowDeviceMenu {
	}
}
