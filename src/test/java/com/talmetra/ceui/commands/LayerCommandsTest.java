/*
 * Tests the layer commands: new layer and group, duplicate with rule assignments and curves,
 * merge, delete models, unique names and rule file assignment. setUp opens a plain scene with two
 * mesh layers, each holding one shape labelled "a". Tests that need an active part open their own
 * scene in a CEModelEditor, and tearDown closes that editor before clearing the current model.
 * roots reads the top level of the scene tree, whose order the tests use to find new layers and
 * groups.
 */
package com.talmetra.ceui.commands;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.I18N;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.CERuleFile;

import java.util.List;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LayerCommandsTest {
	static final String MESH = "com.talmetra.ceshape.CEMeshLayer";
	CEModel model;

	@BeforeEach
	void setUp() throws Exception {
		model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "A"), TestScenes.shape("a", 0),
				TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "B"), TestScenes.shape("a", 20));
	}

	@AfterEach
	void tearDown() throws Exception {
		// Only tests that opened an editor set it; close also restores the runtime's started flag.
		if (editor != null)
			TestScenes.close(editor, shell);
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	/**
	 * Both stay null unless a test opens an editor.
	 */
	Shell shell;
	CEModelEditor editor;

	/** A scene of two layers and the guide layer every scene holds, opened in the scene editor, the active part. */
	CEModel edit() throws Exception {
		shell = new Shell();
		editor = TestScenes.editor(shell, TestScenes.layer(MESH, "A"), TestScenes.shape("a", 0), TestScenes.layer(MESH, "B"),
				TestScenes.layer("com.talmetra.cemodel.guides.CEGuideLayer", "Guides"));
		return editor.getModel();
	}

	static List<Object> roots(CEModel model) {
		// The tree root's children in their shown order, which can include groups as well as
		// layers.
		return List.of(CEModel.getCEModelTreeAdapter(model).getRoot().getChildren(null));
	}

	@Test
	void newLayerOfTheCommandsTypeAtTheEndAndNewGroupAfterTheSelectedLayer() throws Exception {
		CEModel scene = edit();
		// The event carries the street layer's class name as its command id. The command makes a
		// layer of that class, appends it last and labels it NEW_GRAPH.
		new NewLayerCommand().execute(TestScenes.event("com.talmetra.cestreet.CEStreetLayer"));
		CELayer layer = (CELayer) roots(scene).get(roots(scene).size() - 1);
		assertEquals("com.talmetra.cestreet.CEStreetLayer", layer.getClass().getName());
		assertEquals(I18N.NEW_GRAPH.value(), layer.getLabel());
		assertTrue(scene.getLayers().contains(layer));

		scene.getSelectionProvider().setSelection(new StructuredSelection(scene.getLayers().get(0)));
		// The new group lands at index 1, right after the selected first layer.
		new NewLayerGroupCommand().execute(TestScenes.event(IDUtilities.id(NewLayerGroupCommand.class)));
		assertEquals(I18N.NEW_GROUP.value(), ((CELayerGroup) roots(scene).get(1)).getLabel());
	}

	@Test
	void duplicateTheSelectedLayerOfTheActivePart() throws Exception {
		CEModel scene = edit();
		CELayer a = scene.getLayers().get(0);
		IDerivable original = ((IDerivableSource) a.getLayerObjects().get(0)).getDerivables(false)[0];
		original.setStartRule("Lot");
		scene.getSelectionProvider().setSelection(new StructuredSelection(a));
		new DuplicateCommand().execute(TestScenes.event(DuplicateCommand.ID));
		// The copy is placed directly after the original in the tree.
		CELayer copy = (CELayer) roots(scene).get(roots(scene).indexOf(a) + 1);
		assertNotSame(a, copy);
		assertEquals(1, copy.getLayerObjectCount());
		// Six layers: A, its copy, B, the guide layer, and, as mergeSelectedLayers counts them,
		// the light and panorama layers.
		assertEquals(6, scene.getLayers().size());
		IDerivable copied = ((IDerivableSource) copy.getLayerObjects().get(0)).getDerivables(false)[0];
		assertEquals("Lot", copied.getStartRule());
		// Changing the copy's start rule must leave the original's rule at "Lot".
		copied.setStartRule("Street");
		assertEquals("Lot", original.getStartRule(), "the copy has its own rule assignment");
	}

	@Test
	void duplicateKeepsTheCurvesOfAStreetLayer() throws Exception {
		shell = new Shell();
		// A street layer with two nodes 20 apart and one segment between them that has a smooth
		// curve handle.
		editor = TestScenes.editor(shell, TestScenes.layer("com.talmetra.cestreet.CEStreetLayer", "S"),
				"node bbbbbbbb-0000-0000-0000-000000000001 0,0,0", "node bbbbbbbb-0000-0000-0000-000000000002 20,0,0",
				"segment cccccccc-0000-0000-0000-000000000001 bbbbbbbb-0000-0000-0000-000000000001 bbbbbbbb-0000-0000-0000-000000000002 SMOOTH FREE:0,0,0.5");
		CEModel scene = editor.getModel();
		scene.getSelectionProvider().setSelection(new StructuredSelection(scene.getLayers().get(0)));
		new DuplicateCommand().execute(TestScenes.event(DuplicateCommand.ID));
		// The two nodes come before the segment in the copied layer's objects, so index 2 is the
		// segment.
		com.talmetra.cemodel.CEGraphEdge<?> copy = (com.talmetra.cemodel.CEGraphEdge<?>) ((CELayer) roots(scene).get(1)).getLayerObjects().get(2);
		assertEquals(com.talmetra.cemodel.CEGraphEdge.CurveHandleState.SMOOTH, copy.getCurveHandleState(true));
		// The handle's third component, 0.5, has to survive the copy unchanged.
		assertEquals(0.5f, copy.getCurveHandle(null, false).c[2]);
	}

	IDerivable derivable(int layer) {
		// The first derivable of the only shape in the given layer of the setUp scene.
		return ((IDerivableSource) model.getLayers().get(layer).getLayerObjects().get(0)).getDerivables(false)[0];
	}

	@Test
	void mergeSelectedLayers() throws Exception {
		model.getSelectionProvider().setSelection(new StructuredSelection(model.getLayers().subList(0, 2)));
		new MergeLayersCommand().execute(null);
		assertEquals(4, model.getLayers().size(), "one, with guides, light and panorama");
		// A and B become one layer that holds both shapes, and the other three layers remain.
		assertEquals(2, model.getLayers().get(0).getLayerObjectCount());
	}

	@Test
	void deleteModelsOutsideAPartStopsDerivation() throws Exception {
		IDerivable a = derivable(0);
		Object selector = model.getUI().getSelector();
		org.corebounce.lib3d2.C3DScene scene = new org.corebounce.lib3d2.C3DScene(model);
		// The proxy UI returns a real C3DScene for getScene and the original selector for
		// getSelector, and null for every other method.
		model.setUI((com.talmetra.cemodel.ICEModelUI) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { com.talmetra.cemodel.ICEModelUI.class }, (p, m, x) -> m.getName().equals("getScene") ? scene : m.getName().equals("getSelector") ? selector : null));
		// Automatic derivation is on, so the delete must switch it off and drop the derivation
		// context.
		a.setDeriveAutomatically(true);
		model.getSelectionProvider().setSelection(new StructuredSelection(a));
		new DeleteModelsCommand().execute(null);
		assertFalse(a.getDeriveAutomatically());
		assertNull(a.getDerivationContext());
	}

	@Test
	void makeNamesUnique() throws Exception {
		List<com.talmetra.cemodel.ICELayerObject> shapes = List.of(model.getLayers().get(0).getLayerObjects().get(0), model.getLayers().get(1).getLayerObjects().get(0));
		model.getSelectionProvider().setSelection(new StructuredSelection(shapes));
		// The answer confirms the command's dialog with OK.
		TestScenes.answer(IDialogConstants.OK_ID);
		new MakeNamesUniqueCommand().execute(null);
		// the names are the shapes' own, as the scene tree shows them
		assertEquals(List.of("a", "a" + MakeNamesUniqueCommand.getUserDelimiter() + "1"), List.of(shapes.get(0).toString(), shapes.get(1).toString()));
	}

	@Test
	void assignRuleFileWithItsStartRule() throws Exception {
		// Registers the rule file at /p/rules/assign.cga, with one start rule, Lot.
		CERuleFile rules = CERuleFile.get(TestScenes.file("/p/rules/assign.cga", "@StartRule\nLot --> X"));
		IDerivable a = derivable(0), b = derivable(1);
		b.setRuleBase("rules/assign.cga");
		b.setStartRule("Lot");
		// The call returns false here. Afterwards a carries the file's full path and the start
		// rule Lot, the same rule b already had.
		assertFalse(AssignRuleFileCommand.assignRuleFileAndStartRuleOrOpenStartRuleChooser(model, rules, true, a, b));
		assertEquals("/p/rules/assign.cga", a.getRuleBase());
		assertEquals("Lot", a.getStartRule());
	}
}
