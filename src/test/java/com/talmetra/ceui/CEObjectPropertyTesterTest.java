package com.talmetra.ceui;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import java.util.Collections;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CEObjectPropertyTesterTest {
	@BeforeAll
	static void registry() throws Exception {
		PluginRegistry.install();
	}

	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	@Test
	void answersForTheSelectedObjectThroughTheContributedTests() {
		CEModel model = new CEModel("scene");
		CEModelProvider.getDefault().setCurrentModel(model);
		CELayer layer = TestScenes.meshLayer(model, "shapes", 1);
		model.getSelectionProvider().setSelection(new StructuredSelection(layer.getLayerObjects().get(0)));
		CEObjectPropertyTester tester = new CEObjectPropertyTester();

		Object selection = model.getSelectionProvider().getSelection();
		assertTrue(tester.test(selection, "object", new Object[] { "LayerObject" }, null));
		assertTrue(tester.test(selection, "object", new Object[] { "EmptyCollection|SourceLayerObject" }, null));
		assertFalse(tester.test(new StructuredSelection(layer), "object", new Object[] { "LayerObject" }, null));
		assertTrue(tester.test(Collections.emptyList(), "object", new Object[] { "EmptyCollection" }, null));
		assertFalse(tester.test(selection, "other", new Object[] { "LayerObject" }, null));
	}

	@Test
	void rejectsUnknownTestsAndAnswersNoWithoutScene() {
		CEObjectPropertyTester tester = new CEObjectPropertyTester();
		assertFalse(tester.test(StructuredSelection.EMPTY, "object", new Object[] { "EmptyCollection" }, null));
		CEModelProvider.getDefault().setCurrentModel(new CEModel("scene"));
		assertThrows(IllegalArgumentException.class, () -> tester.test(StructuredSelection.EMPTY, "object", new Object[] { "NoSuchTest" }, null));
	}
}
