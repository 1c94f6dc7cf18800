// Stand-in for the host's busy indicator, written from the plug-in's calls.
package org.corebounce.ui;

import org.eclipse.swt.graphics.Image;

public interface IBusyAnimationCallback {
	void setImage(Image image);

	Image getNormalImage();
}
