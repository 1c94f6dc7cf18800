// Stand-in for the host's input-device layer, written from the plug-in's calls.
package org.corebounce.ui.hid;

import java.util.Optional;

public interface IToolsTestOptionRecorderProvider {
	Optional<IToolsTestOptionRecorder> getToolsTestOptionRecorder();
}
