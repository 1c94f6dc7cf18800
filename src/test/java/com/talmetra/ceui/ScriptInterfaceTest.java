/*
 * Drives the script interface as a script does, mostly through ScriptTypesRegistry.call by method
 * name, against a scene that scene() makes current. The tests cover transforms, filters, layers,
 * names and copies, scenarios, selection and coordinate system, file paths, waiting for generation
 * and layer preferences. The registry is installed once before all tests and the current model is
 * cleared after each, so no scene carries over between tests.
 */
package com.talmetra.ceui;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.corebounce.script.ScriptTypesRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The script methods, called the way a script calls them: static calls on the current scene. */
class ScriptInterfaceTest {
	@BeforeAll
	static void registry() throws Exception {
		PluginRegistry.install();
	}

	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	private static CEModel scene() {
		CEModel model = new CEModel("scene");
		// The script calls are static and act on the current scene, so the new model has to be
		// made current.
		CEModelProvider.getDefault().setCurrentModel(model);
		return model;
	}

	@Test
	void transformsMoveScaleAndRotateTheObjects() throws Exception {
		CELayer layer = TestScenes.meshLayer(scene(), "shapes", 1);
		CEGeometry shape = (CEGeometry) layer.getLayerObjects().get(0);
		// The square spans x 0 to 1 and z 0 to 1, so its position is its middle, (0.5, 0, 0.5).
		assertEquals(Arrays.asList(0.5, 0.0, 0.5), ScriptInterfaceTransforms.getPosition(shape));

		ScriptTypesRegistry.call("move", shape, Arrays.asList(10, 0, 0));
		// getPosition takes a list of objects as well as a single one.
		assertEquals(Arrays.asList(10.5, 0.0, 0.5), ScriptInterfaceTransforms.getPosition(Arrays.asList(shape)));
		// Scaling by 2 about the position (10.5, 0, 0.5) moves the first corner (10, 0, 0) to 10.5
		// + 2 × (−0.5) = 9.5 and 0.5 + 2 × (−0.5) = −0.5.
		ScriptTypesRegistry.call("scale", shape, 2);
		assertEquals(Arrays.asList(9.5, 0.0, -0.5), ScriptInterfaceTransforms.getVertices(shape).stream().limit(3).toList());
		// A quarter turn about y keeps the centre at x 10.5 and moves the first corner from (9.5,
		// 0, −0.5) to (9.5, 0, 1.5).
		ScriptTypesRegistry.call("rotate", shape, Arrays.asList(0, 90, 0), false, null);
		List<Double> v = (List<Double>) ScriptInterfaceTransforms.getVertices(shape);
		assertEquals(9.5, v.get(0), 1e-5);
		assertEquals(1.5, v.get(2), 1e-5);
		assertEquals(10.5, ((List<Double>) ScriptInterfaceTransforms.getPosition(shape)).get(0), 1e-5);
		ScriptTypesRegistry.call("setPosition", shape, Arrays.asList(0, 0, 0));
		assertEquals(0.0, ((List<Double>) ScriptInterfaceTransforms.getPosition(shape)).get(0), 1e-5);
	}

	@Test
	void transformsRejectWrongArguments() {
		CELayer layer = TestScenes.meshLayer(scene(), "shapes", 1);
		Object shape = layer.getLayerObjects().get(0);
		// Vertex reads take one object: a list or null raises ExecutionException.
		assertThrows(ExecutionException.class, () -> ScriptInterfaceTransforms.getVertices(Arrays.asList(shape)));
		assertThrows(ExecutionException.class, () -> ScriptInterfaceTransforms.getVertices(null));
		assertThrows(ExecutionException.class, () -> ScriptTypesRegistry.call("setVertices", shape, new double[3]));
		// Missing arguments and unknown method names fail in the registry itself with
		// IllegalArgumentException, not ExecutionException.
		assertThrows(IllegalArgumentException.class, () -> ScriptTypesRegistry.call("move", shape));
		assertThrows(IllegalArgumentException.class, () -> ScriptTypesRegistry.call("noSuchMethod"));
	}

	@Test
	void filtersTestTypesAndVisibility() throws Exception {
		CELayer layer = TestScenes.meshLayer(scene(), "shapes", 1);
		Object shape = layer.getLayerObjects().get(0);
		assertTrue(ScriptInterfaceFilters.isLayer(layer));
		assertFalse(ScriptInterfaceFilters.isLayer(shape));
		assertFalse(ScriptInterfaceFilters.isMapLayer(layer));
		assertTrue(ScriptInterfaceFilters.isVisible(shape));
		layer.setVisible(false);
		// An object's visibility follows its layer's.
		assertFalse(ScriptInterfaceFilters.isVisible(shape));
		assertEquals(Boolean.FALSE, ScriptTypesRegistry.call("isVisible", layer));
		// withName turns a wildcard pattern into a MatchExpression with at least one matcher.
		assertTrue(((org.corebounce.caf.MatchExpression) ScriptTypesRegistry.call("withName", "shap*")).getMatchers().length > 0);
	}

	@Test
	void layersAreAddedMergedAndListed() throws Exception {
		CEModel model = scene();
		// addShapeLayer makes a layer with the given label and adds it to the current scene.
		CELayer a = (CELayer) ScriptTypesRegistry.call("addShapeLayer", "streets");
		assertEquals("streets", a.getLabel());
		assertTrue(model.getLayers().contains(a));
		CELayer b = TestScenes.meshLayer(model, "shapes", 2);
		// Merging the empty layer a with b's two squares leaves one layer holding two objects.
		ScriptTypesRegistry.call("mergeLayers", Arrays.asList(a, b));
		assertEquals(1, model.getLayers().size());
		assertEquals(2, model.getLayers().get(0).getLayerObjects().size());
	}

	@Test
	void editablesAreNamedCopiedAndFoundOnTheirLayer() throws Exception {
		CELayer layer = TestScenes.meshLayer(scene(), "shapes", 1);
		Object shape = layer.getLayerObjects().get(0);
		// setName takes a list; getName on a list of two objects raises ExecutionException.
		ScriptTypesRegistry.call("setName", Arrays.asList(shape), "lot");
		assertEquals("lot", ScriptTypesRegistry.call("getName", shape));
		assertSame(layer, ScriptTypesRegistry.call("getLayer", shape));
		assertNotNull(ScriptTypesRegistry.call("getOID", shape));
		// copy returns the copies and puts them on the original's layer, so the layer grows from
		// one object to two.
		java.util.Collection<?> copies = (java.util.Collection<?>) ScriptTypesRegistry.call("copy", shape);
		assertEquals(1, copies.size());
		assertEquals(2, layer.getLayerObjects().size());
		assertThrows(ExecutionException.class, () -> ScriptTypesRegistry.call("getName", Arrays.asList(shape, layer)));
	}

	@Test
	void streetSegmentsAreNamedAndCopiedWithTheirLayersNodes() throws Exception {
		CEModel model = com.talmetra.ceui.commands.TestScenes.open("scene s",
				"layer com.talmetra.cestreet.CEStreetLayer 33333333-3333-3333-3333-333333333333 Streets true false false - 0",
				"node bbbbbbbb-0000-0000-0000-000000000001 0,0,0", "node bbbbbbbb-0000-0000-0000-000000000002 20,0,0",
				"segment cccccccc-0000-0000-0000-000000000001 bbbbbbbb-0000-0000-0000-000000000001 bbbbbbbb-0000-0000-0000-000000000002 STRAIGHT STRAIGHT");
		// Objects 0 and 1 are the two nodes, so index 2 is the segment.
		Object segment = model.getLayers().get(0).getLayerObjects().get(2);
		ScriptTypesRegistry.call("setName", segment, "Main"); // threw a NullPointerException: a segment had no name
		assertEquals("Main", ScriptTypesRegistry.call("getName", segment));
		// Copying a layer returns a collection whose first element is the copied layer.
		CELayer copy = (CELayer) ((java.util.Collection<?>) ScriptTypesRegistry.call("copy", model.getLayers().get(0))).iterator().next();
		List<?> objects = copy.getLayerObjects();
		// the copy's segment ran between the original nodes
		assertEquals(Arrays.asList(objects.get(0), objects.get(1)), ((com.talmetra.cemodel.CEGraphEdge<?>) objects.get(2)).getNodes());
	}

	@Test
	void variantsAddListAndRemoveScenarios() throws Exception {
		scene();
		// addScenario answers with the id it stored, "ABCD" for "ABCDEF", and null for "ABCDX".
		assertEquals("ABCD", ScriptTypesRegistry.call("addScenario", "Plan", "ABCDEF"));
		assertNull(ScriptTypesRegistry.call("addScenario", "Other", "ABCDX"));
		assertTrue(ScriptInterfaceVariants.getVariantIds().contains("ABCD"));
		// Removing a scenario answers true, and false once it is gone.
		assertEquals(Boolean.TRUE, ScriptTypesRegistry.call("removeScenario", "ABCD"));
		assertFalse(ScriptInterfaceVariants.getVariantIds().contains("ABCD"));
		assertEquals(Boolean.FALSE, ScriptTypesRegistry.call("removeScenario", "ABCD"));
	}

	@Test
	void layersAreMadeDefaultOrScenarioLayersAndLeaveScenarios() throws Exception {
		CEModel model = scene();
		CELayer layer = TestScenes.meshLayer(model, "parks", 1);
		ScriptInterfaceVariants.addVariant("Alpha", "A");
		ScriptInterfaceVariants.addVariant("Beta", "B");
		assertEquals(List.of("A", "B"), ScriptInterfaceVariants.getVariants(layer), "a new layer is a default layer of every scenario");
		// Making the layer a default object of "A" only takes it out of "B".
		ScriptTypesRegistry.call("makeLayerDefaultObject", layer, List.of("A"));
		assertEquals(List.of("A"), ScriptInterfaceVariants.getVariants(layer));
		assertTrue(ScriptInterfaceVariants.isDefaultObject(layer));
		// A matcher with no scenario and true matches default objects.
		assertTrue(ScriptInterfaceVariants.createVariantMatcher(null, true).invoke(layer));
		assertEquals(Boolean.TRUE, ScriptTypesRegistry.call("removeLayerFromScenario", layer, "A"));
		assertEquals(List.of(), ScriptInterfaceVariants.getVariants(layer));

		// As a scenario object of "B" the layer stops being a default object, matches only
		// scenario "B" and is hidden in the first scenario.
		ScriptTypesRegistry.call("makeLayerScenarioObject", layer, List.of("B"));
		assertFalse(ScriptInterfaceVariants.isDefaultObject(layer));
		assertFalse(ScriptInterfaceVariants.createVariantMatcher(null, true).invoke(layer));
		assertTrue(ScriptInterfaceVariants.createVariantMatcher("B", false).invoke(layer));
		assertFalse(model.getVariants().isVisible(layer, model.getVariants().get(0)));
		ScriptTypesRegistry.call("removeLayerFromScenario", layer, "B");
		assertEquals(List.of(), ScriptInterfaceVariants.getVariants(layer));
	}

	@Test
	void selectionIsSetReadDeletedAndSceneCoordSystemKept() throws Exception {
		CEModel model = scene();
		CELayer layer = TestScenes.meshLayer(model, "shapes", 2);
		Object shape = layer.getLayerObjects().get(0);
		// With nothing selected, selection returns null rather than an empty collection.
		assertNull(ScriptTypesRegistry.call("selection"));
		ScriptTypesRegistry.call("setSelection", shape);
		assertEquals(Arrays.asList(shape), new java.util.ArrayList<>((java.util.Collection<?>) ScriptTypesRegistry.call("selection")));
		// delete with no arguments removes the current selection, here one of two squares.
		ScriptTypesRegistry.call("delete");
		assertEquals(1, layer.getLayerObjects().size());
		assertFalse(layer.getLayerObjects().contains(shape));

		assertNull(ScriptTypesRegistry.call("getSceneCoordSystem"));
		ScriptTypesRegistry.call("setSceneCoordSystem", "epsg:2056");
		// An unknown system name leaves the one set before, which is read back in upper case.
		ScriptTypesRegistry.call("setSceneCoordSystem", "not a system");
		org.corebounce.collections.Tuple2<?, ?> cs = (org.corebounce.collections.Tuple2<?, ?>) ScriptTypesRegistry.call("getSceneCoordSystem");
		assertEquals("EPSG:2056", cs.left);
		// without an open scene file a relative path names no project
		assertThrows(ExecutionException.class, () -> ScriptTypesRegistry.call("newFile", "scenes/a.cej"));
	}

	@Test
	void toFSPathGivesAProjectsFolderAndAFileOfAMissingProject() throws Exception {
		java.lang.reflect.Method workspace = com.talmetra.ceui.wizards.TestWorkspace.class.getDeclaredMethod("get");
		// The test workspace is reached by reflection through its non-public static get method.
		workspace.setAccessible(true);
		org.eclipse.core.resources.IProject project = ((org.eclipse.core.resources.IWorkspace) workspace.invoke(null)).getRoot().getProject("fs");
		if (!project.exists())
			project.create(null);
		project.open(null);
		// toFSPath resolves against the current project; the finally block resets it so later
		// tests see none.
		ScriptTypesRegistry.setCurrentProject(project);
		try {
			// gave the workspace folder, and a NullPointerException
			assertEquals(project.getLocation().toFile().getAbsolutePath(), ScriptTypesRegistry.call("toFSPath", "/fs"));
			// A path in a project that does not exist still gives a file path ending in that path.
			assertTrue(((String) ScriptTypesRegistry.call("toFSPath", "/none/a.cej")).endsWith("/none/a.cej"));
		} finally {
			ScriptTypesRegistry.setCurrentProject(null);
		}
	}

	@Test
	void waitForUIIdleReturnsOnceTheWaitingGenerationRan() throws Exception {
		java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
		// The asynchronous generation counts the latch down when it runs, so a count of 0 after
		// waitForUIIdle shows the call waited for it.
		com.talmetra.cga.CGAUtilities.deriveMultiple(org.corebounce.threads.Exec.ASYNC, latch, null);
		ScriptTypesRegistry.call("waitForUIIdle"); // threw a NullPointerException: there was no generation control
		assertEquals(0, latch.getCount());
	}

	@Test
	void layerColorTakesWholeNumbersAndAnUnknownPreferenceIsNull() {
		CELayer layer = TestScenes.meshLayer(scene(), "shapes", 1);
		// The color is given as whole numbers; the loop below runs pending display events before
		// the value is read back.
		ScriptInterfaceLayers.setLayerPreferences(layer, "Color", Arrays.asList(1, 0, 0));
		while (org.eclipse.swt.widgets.Display.getDefault().readAndDispatch())
			;
		// [1, 0, 0] was rejected as an invalid color: only a list of Doubles was taken
		assertArrayEquals(new double[] { 1, 0, 0 }, (double[]) ScriptInterfaceLayers.getLayerPreferences(layer, "Color"), 1e-6);
		assertNull(ScriptInterfaceLayers.getLayerPreferences(layer, "Size")); // threw a NullPointerException
	}
}
