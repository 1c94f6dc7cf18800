package com.talmetra.ceui;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;

import java.util.Arrays;
import java.util.List;

import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EditOperationsTest {
	CEModel model;
	CELayer layer;

	@BeforeEach
	void setUp() {
		model = new CEModel("scene");
		layer = TestScenes.meshLayer(model, "shapes", 3);
	}

	@Test
	void deleteRemovesTheSelectedObjectsAndUndoBringsThemBack() throws Exception {
		List<ICELayerObject> objects = layer.getLayerObjects(true);
		model.getSelectionProvider().setSelection(new StructuredSelection(objects.subList(0, 2)));

		EditOperations.deleteSelection(OP.COMMIT, model, null, new EditOperations.DeleteSelectionState(model));
		assertEquals(Arrays.asList(objects.get(2)), layer.getLayerObjects());
		assertNull(model.getAttributeMap().getStringVal(objects.get(0), "/ce/name"));

		OperationManager.getHistory().undo(model, null, null);
		assertEquals(3, layer.getLayerObjectCount());
		assertEquals("shapes0", model.getAttributeMap().getStringVal(objects.get(0), "/ce/name"));
		OperationManager.getHistory().redo(model, null, null);
		assertEquals(1, layer.getLayerObjectCount());
	}

	@Test
	void deleteOfANodeTakesItsSegmentAndUndoBringsBothBack() throws Exception {
		CEModel streets = com.talmetra.cemodel.CEModelProvider.getDefault().getDocument(com.talmetra.ceui.commands.TestScenes.file("/p/s.cej", "CEJ 1 0\n" + String.join("\n", "layer com.talmetra.cestreet.CEStreetLayer 33333333-3333-3333-3333-333333333333 S true false false - 0",
				"node bbbbbbbb-0000-0000-0000-000000000001 0,0,0", "node bbbbbbbb-0000-0000-0000-000000000002 20,0,0",
				"segment cccccccc-0000-0000-0000-000000000001 bbbbbbbb-0000-0000-0000-000000000001 bbbbbbbb-0000-0000-0000-000000000002 STRAIGHT STRAIGHT")), null);
		CELayer graph = streets.getLayers().get(0);
		EditOperations.deleteSelection(OP.COMMIT, streets, null,
				new EditOperations.DeleteSelectionState(streets, new Object[] { graph.getLayerObjects().get(0) }));
		assertEquals(1, graph.getLayerObjectCount(), "the segment goes with its node");
		OperationManager.getHistory().undo(streets, null, null);
		assertEquals(3, graph.getLayerObjectCount());
	}

	@Test
	void deleteKeepsEnvironmentLayers() throws Exception {
		CELayer environment = new CEEnvironmentLayer("environment");
		model.addLayer(environment);
		EditOperations.deleteSelection(OP.COMMIT, model, null,
				new EditOperations.DeleteSelectionState(model, new Object[] { layer, environment }));
		assertEquals(Arrays.asList(environment), model.getLayers());
	}

	@Test
	void pasteCopiesTheClipboardIntoTheSelectedLayerOrAsNewLayer() throws Exception {
		CEModel clipboard = new CEModel("clipboard");
		CELayerGroup hierarchy = new CELayerGroup(model, "clipboard");
		hierarchy.addChild(CEModelUtilities.copyObjectsAndLayers(clipboard, null, true, new Object[] { layer }).get(layer));

		EditOperations.paste(OP.COMMIT, model, new EditOperations.HierarchyPasteState(model, CEModel.getCEModelTreeAdapter(model),
				new Object[] { layer }, null, hierarchy, null));
		assertEquals(6, layer.getLayerObjectCount(), "pasted into the selected layer of the same kind");
		ICELayerObject copy = layer.getLayerObjects().get(5);
		assertTrue(model.getSelectionProvider().isSelected(copy));
		OperationManager.getHistory().undo(model, null, null);
		assertFalse(model.getSelectionProvider().isSelected(copy), "an undone paste leaves its objects unselected");
		OperationManager.getHistory().redo(model, null, null);
		assertEquals(1, model.getLayers().size());

		EditOperations.paste(OP.COMMIT, model, new EditOperations.HierarchyPasteState(model, CEModel.getCEModelTreeAdapter(model),
				new Object[0], null, hierarchy, null));
		assertEquals(2, model.getLayers().size());
		CELayer pasted = model.getLayers().get(1);
		assertEquals(3, pasted.getLayerObjectCount());
		assertTrue(pasted.getLabel().startsWith("shapes"));
		assertEquals("shapes1", model.getAttributeMap().getStringVal(pasted.getLayerObjects().get(1), "/ce/name"));
		assertTrue(model.getSelectionProvider().isSelected(pasted));

		OperationManager.getHistory().undo(model, null, null);
		assertEquals(Arrays.asList(layer), model.getLayers());
		OperationManager.getHistory().undo(model, null, null);
		assertEquals(3, layer.getLayerObjectCount());
	}
}
