/*
 * ToggleSnappingTypeCommand reads a snapping type name from the event's parameter map and flips
 * that one type in the static state queried through AbstractEditTool. The test toggles TERRAIN
 * twice, checks that GUIDES is untouched, and leaves TERRAIN enabled again for later tests.
 */
package com.talmetra.ceui.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.ceui.commands.ToggleSnappingTypeCommand;

import java.util.Map;

import org.corebounce.lib3d2.snapper.SnapTargets.SnappingType;
import org.eclipse.core.commands.ExecutionEvent;
import org.junit.jupiter.api.Test;

class SnappingTypeCommandTest {
	static void toggle(String type) throws Exception {
		new ToggleSnappingTypeCommand().execute(new ExecutionEvent(null, Map.of("com.talmetra.ceui.commands.toggleSnapping.snappingType", type), null, null));
	}

	@Test
	void theCommandTogglesOneSnappingTypeForAllEditTools() throws Exception {
		// Expects TERRAIN to start enabled.
		assertTrue(AbstractEditTool.isSnappingTypeEnabled(SnappingType.TERRAIN));

		toggle("TERRAIN");
		assertFalse(AbstractEditTool.isSnappingTypeEnabled(SnappingType.TERRAIN));
		assertTrue(AbstractEditTool.isSnappingTypeEnabled(SnappingType.GUIDES));

		toggle("TERRAIN");
		assertTrue(AbstractEditTool.isSnappingTypeEnabled(SnappingType.TERRAIN));
	}
}
