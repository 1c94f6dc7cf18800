/*
 * Checks the new CRS command. A name typed into the add dialog adds a CRS under that name to the
 * scene's CRS set.
 */
package com.talmetra.ceui.commands;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.AddUpdateObjectSetDialog;

import org.eclipse.core.commands.ExecutionEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CRSCommandsTest {
	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	@Test
	void newCRSIsAddedUnderItsName() throws Exception {
		CEModel model = TestScenes.open();
		TestScenes.answer(AddUpdateObjectSetDialog.ADD_UPDATE_BUTTON_CODE, "site");
		new NewCRSCommand().execute((ExecutionEvent) null);
		assertNotNull(model.getCRSSet().getObjectSet("site"));

		// An empty name leaves the add button disabled. The answer then records enabled as false
		// and presses Cancel, so the set keeps its single entry.
		TestScenes.DialogAnswer answer = TestScenes.answer(AddUpdateObjectSetDialog.ADD_UPDATE_BUTTON_CODE, "");
		new NewCRSCommand().execute((ExecutionEvent) null);
		assertFalse(answer.enabled, "an empty name is refused");
		assertEquals(1, model.getCRSSet().getObjectSets().length);
	}
}
