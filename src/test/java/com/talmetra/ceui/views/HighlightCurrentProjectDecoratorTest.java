/*
 * Checks that the current-project decorator asks its listeners to relabel both the scene file and
 * its project whenever the provider's current model changes, and asks nothing when a save leaves
 * the model's file unchanged. The workspace resources are dynamic proxies that answer only
 * getProject and identity equality. The test sets the shared provider's current model, so the
 * finally block has to put it back to null.
 */
package com.talmetra.ceui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class HighlightCurrentProjectDecoratorTest {
	@Test
	void changingTheCurrentSceneRelabelsOldAndNewSceneAndProject() {
		HighlightCurrentProjectDecorator decorator = new HighlightCurrentProjectDecorator();
		List<Object> relabelled = new ArrayList<>();
		// Collects the elements of every label event in the order they arrive, so comparing with
		// List.of(scene, project) checks the order and also that nothing extra was relabelled.
		decorator.addListener(e -> relabelled.addAll(List.of(e.getElements())));
		// Drains the queued display events until none are left, so the decorator is listening
		// before the model changes.
		while (Display.getDefault().readAndDispatch()) {
			// the decorator registers on the display thread
		}
		IProject project = proxy(IProject.class, null);
		IFile scene = proxy(IFile.class, project);
		CEModel model = new CEModel("scene");
		// Ties the model to the scene file; the decorator reaches the project through the file's
		// getProject.
		CEModelProvider.getDefault().setFile(model, scene);
		try {
			CEModelProvider.getDefault().setCurrentModel(model);
			assertEquals(List.of(scene, project), relabelled);
			relabelled.clear();
			model.fireSaved(); // same file: nothing to relabel
			assertTrue(relabelled.isEmpty());
			// Clearing the current model relabels the scene and project that were current before.
			CEModelProvider.getDefault().setCurrentModel(null);
			assertEquals(List.of(scene, project), relabelled);
		} finally {
			// Resets the shared provider singleton so this model is not current in later tests,
			// and dispose detaches the decorator.
			CEModelProvider.getDefault().setCurrentModel(null);
			decorator.dispose();
		}
	}

	private static <T> T proxy(Class<T> type, IProject project) {
		// The handler returns the given project for getProject (null when the proxy is itself the
		// project) and compares proxies by identity. It returns null for every other method, so
		// only methods that return objects may be called on these proxies.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> switch (m.getName()) {
		case "getProject" -> project;
		case "equals" -> p == a[0];
		case "hashCode" -> System.identityHashCode(p);
		default -> null;
		}));
	}
}
