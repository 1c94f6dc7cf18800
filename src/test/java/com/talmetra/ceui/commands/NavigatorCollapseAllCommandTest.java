package com.talmetra.ceui.commands;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talmetra.ceui.views.Navigator;

import org.junit.jupiter.api.Test;

/**
 * The collapse itself needs a Navigator open in a running workbench (its part control reads the workbench window, and
 * findNavigator looks on the active page), which a plain JUnit run has not: only the no-navigator path is checked here.
 */
class NavigatorCollapseAllCommandTest {

	@Test
	void collapseAllWithoutAnOpenNavigatorDoesNothing() {
		assertNull(Navigator.findNavigator());
		assertDoesNotThrow(() -> new NavigatorCollapseAllCommand().run(null));
	}
}
