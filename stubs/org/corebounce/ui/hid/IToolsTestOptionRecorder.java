// Stand-in for the host's input-device layer, written from the plug-in's calls: records tool option changes (for tool tests).
package org.corebounce.ui.hid;

public interface IToolsTestOptionRecorder {
	void recordOption(String optionId, Object value);
}
