/*
 * Checks that the zoom commands act on the most recently made 3D viewport. Zoom in lowers the
 * camera distance, and zoom out brings it back to the start.
 */
package com.talmetra.ceui.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.preferences.C3DDefaultPreferences;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class NavigationCommandsTest {

	@Test
	void zoomInMovesTheActiveViewportsCameraCloserAndZoomOutBack() {
		Shell shell = new Shell(Display.getDefault());
		try {
			// the viewport made last is the one navigation commands act on
			C3DOnscreen viewport = new C3DOnscreen(shell, SWT.NONE, new C3DDefaultPreferences("test"));
			float start = viewport.getC3DContext().getCamera().getDistance();

			new NavigationCommands.ZoomInCommand().execute(null);
			float zoomedIn = viewport.getC3DContext().getCamera().getDistance();
			assertTrue(zoomedIn < start);

			new NavigationCommands.ZoomOutCommand().execute(null);
			// The tolerance grows with the start distance, so a start of 100 allows a difference
			// of 0.001.
			assertEquals(start, viewport.getC3DContext().getCamera().getDistance(), start * 1e-5);
		} finally {
			shell.dispose();
		}
	}
}
