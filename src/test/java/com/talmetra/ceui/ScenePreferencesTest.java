/*
 * Checks that resetting all preferences sets the CGA immediate mode from the current scene's
 * stored value again.
 */
package com.talmetra.ceui;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cga.CGAUtilities;

import org.corebounce.ui.preferences.PreferencesUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ScenePreferencesTest {
	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	@Test
	void resettingPreferencesTakesTheSceneImmediateModeAgain() throws Exception {
		PluginRegistry.install();
		CEModel model = new CEModel("scene");
		CEModelProvider.getDefault().setCurrentModel(model);
		// The scene stores the opposite of the current global mode and its default is the opposite
		// of that, so the assertion only holds if the reset takes the stored value, not the
		// default or the old mode.
		boolean expected = !CGAUtilities.isImmediateMode();
		model.getStore("_MODEL_").setDefault("immediateMode", !expected);
		model.getStore("_MODEL_").setValue("immediateMode", expected);

		PreferencesUtilities.resetAllPreferences();
		assertEquals(expected, CGAUtilities.isImmediateMode());
	}
}
