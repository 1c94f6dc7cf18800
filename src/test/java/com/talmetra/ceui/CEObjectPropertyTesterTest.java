/*
 * Checks the property tester and the selection source provider against whichever scene
 * CEModelProvider holds as current. The extension registry is filled from plugin.xml once before
 * all tests, so contributed object tests such as "LayerObject" and "EmptyCollection" can be found
 * by name. The current model is cleared after each test, so no scene carries over into the next.
 * The last test switches the current scene while a listener records what the provider publishes.
 */
package com.talmetra.ceui;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISourceProviderListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CEObjectPropertyTesterTest {
	@BeforeAll
	static void registry() throws Exception {
		// The tester finds test names through the extension registry, so the registry must be
		// installed before any test runs; later install calls return at once.
		PluginRegistry.install();
	}

	@AfterEach
	void tearDown() {
		// The current model is process-wide; clearing it lets
		// rejectsUnknownTestsAndAnswersNoWithoutScene start without a scene whatever the test
		// order.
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
		// A name with alternatives joined by '|' still answers true here although the selection is
		// not empty.
		assertTrue(tester.test(selection, "object", new Object[] { "EmptyCollection|SourceLayerObject" }, null));
		// A selected layer is not a layer object, so the same "LayerObject" test answers false.
		assertFalse(tester.test(new StructuredSelection(layer), "object", new Object[] { "LayerObject" }, null));
		assertTrue(tester.test(Collections.emptyList(), "object", new Object[] { "EmptyCollection" }, null));
		// Only the property "object" is answered; any other property gives false.
		assertFalse(tester.test(selection, "other", new Object[] { "LayerObject" }, null));
	}

	@Test
	void rejectsUnknownTestsAndAnswersNoWithoutScene() {
		CEObjectPropertyTester tester = new CEObjectPropertyTester();
		// Without a current scene, even "EmptyCollection" on an empty selection answers false.
		assertFalse(tester.test(StructuredSelection.EMPTY, "object", new Object[] { "EmptyCollection" }, null));
		CEModelProvider.getDefault().setCurrentModel(new CEModel("scene"));
		// Once a scene is current, an unknown test name is not ignored: it raises
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> tester.test(StructuredSelection.EMPTY, "object", new Object[] { "NoSuchTest" }, null));
	}

	@Test
	void selectionSourceFollowsTheActiveSceneAndStopsWhenDisposed() {
		CEModel a = new CEModel("a"), b = new CEModel("b");
		CELayer layer = TestScenes.meshLayer(b, "shapes", 1);
		b.getSelectionProvider().setSelection(new StructuredSelection(layer.getLayerObjects().get(0)));
		// Scene a is current when the provider is made, so b's selection can only reach the
		// listener through the switch below.
		CEModelProvider.getDefault().setCurrentModel(a);
		CESelectionSourceProvider provider = new CESelectionSourceProvider();
		AtomicReference<Object> fired = new AtomicReference<>();
		provider.addSourceProviderListener(new ISourceProviderListener() {
			@Override
			public void sourceChanged(int priority, String name, Object value) {
				fired.set(value);
			}

			@Override
			public void sourceChanged(int priority, @SuppressWarnings("rawtypes") java.util.Map values) {
				fired.set(values.get(CESelectionSourceProvider.CE_MODEL_SELECTION));
			}
		});
		CEModelProvider.getDefault().setCurrentModel(b);
		// The listener stores the value from either sourceChanged overload, so the check passes
		// whichever one the provider calls.
		assertEquals(b.getSelectionProvider().getSelection(), fired.get(), "the new scene's selection is published");

		provider.dispose();
		// Clearing first means the assertNull below sees only events fired after dispose.
		fired.set(null);
		b.getSelectionProvider().setSelection(StructuredSelection.EMPTY);
		assertNull(fired.get(), "a disposed source publishes nothing");
	}
}
