/*
 * Exercises the delete and paste operations of EditOperations on small scenes, committing each
 * with OP.COMMIT and stepping the shared operation history back and forth with undo and redo on
 * the same model. Each test starts from a fresh scene with a mesh layer of three unit squares
 * named shapes0 to shapes2, placed two units apart. The later tests build hand-made geometries
 * through addShape, whose face and material arrays decide which faces, edges and vertices a delete
 * keeps.
 */
package com.talmetra.ceui;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.cemodel.environment.CEEnvironmentLayer;

import java.util.Arrays;
import java.util.Collections;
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
		// A new model and layer per test keeps objects, names and counts independent of the other
		// tests.
		model = new CEModel("scene");
		layer = TestScenes.meshLayer(model, "shapes", 3);
	}

	@Test
	void deleteRemovesTheSelectedObjectsAndUndoBringsThemBack() throws Exception {
		List<ICELayerObject> objects = layer.getLayerObjects(true);
		// The first two of the three squares are selected; the state built from the model alone
		// deletes the current selection.
		model.getSelectionProvider().setSelection(new StructuredSelection(objects.subList(0, 2)));

		EditOperations.deleteSelection(OP.COMMIT, model, null, new EditOperations.DeleteSelectionState(model));
		assertEquals(Arrays.asList(objects.get(2)), layer.getLayerObjects());
		// The name attribute goes too, so the undo below has to restore attributes as well as
		// objects.
		assertNull(model.getAttributeMap().getStringVal(objects.get(0), "/ce/name"));

		// Undo and redo get the model as context, so they step through this scene's delete.
		OperationManager.getHistory().undo(model, null, null);
		assertEquals(3, layer.getLayerObjectCount());
		assertEquals("shapes0", model.getAttributeMap().getStringVal(objects.get(0), "/ce/name"));
		OperationManager.getHistory().redo(model, null, null);
		assertEquals(1, layer.getLayerObjectCount());
	}

	@Test
	void deleteOfANodeTakesItsSegmentAndUndoBringsBothBack() throws Exception {
		// The scene is read from CEJ text: a street layer with two nodes and one segment between
		// them, three layer objects in all.
		CEModel streets = com.talmetra.cemodel.CEModelProvider.getDefault().getDocument(com.talmetra.ceui.commands.TestScenes.file("/p/s.cej", "CEJ 1 0\n" + String.join("\n", "layer com.talmetra.cestreet.CEStreetLayer 33333333-3333-3333-3333-333333333333 S true false false - 0",
				"node bbbbbbbb-0000-0000-0000-000000000001 0,0,0", "node bbbbbbbb-0000-0000-0000-000000000002 20,0,0",
				"segment cccccccc-0000-0000-0000-000000000001 bbbbbbbb-0000-0000-0000-000000000001 bbbbbbbb-0000-0000-0000-000000000002 STRAIGHT STRAIGHT")), null);
		CELayer graph = streets.getLayers().get(0);
		// Only the first node is named for deletion; the segment ends on it, so both go and one
		// object is left, while undo brings back all three.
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
		// The mesh layer and the environment layer are both passed, yet only the mesh layer is
		// removed.
		EditOperations.deleteSelection(OP.COMMIT, model, null,
				new EditOperations.DeleteSelectionState(model, new Object[] { layer, environment }));
		assertEquals(Arrays.asList(environment), model.getLayers());
	}

	@Test
	void pasteCopiesTheClipboardIntoTheSelectedLayerOrAsNewLayer() throws Exception {
		CEModel clipboard = new CEModel("clipboard");
		CELayerGroup hierarchy = new CELayerGroup(model, "clipboard");
		// copyObjectsAndLayers returns a map from each original to its copy; the copied mesh layer
		// becomes the clipboard group's child.
		hierarchy.addChild(CEModelUtilities.copyObjectsAndLayers(clipboard, null, true, new Object[] { layer }).get(layer));

		// With the mesh layer selected, the three copied squares go into it, so it grows from 3 to
		// 6 and the new objects are selected.
		EditOperations.paste(OP.COMMIT, model, new EditOperations.HierarchyPasteState(model, CEModel.getCEModelTreeAdapter(model),
				new Object[] { layer }, null, hierarchy, null));
		assertEquals(6, layer.getLayerObjectCount(), "pasted into the selected layer of the same kind");
		ICELayerObject copy = layer.getLayerObjects().get(5);
		assertTrue(model.getSelectionProvider().isSelected(copy));
		OperationManager.getHistory().undo(model, null, null);
		assertFalse(model.getSelectionProvider().isSelected(copy), "an undone paste leaves its objects unselected");
		OperationManager.getHistory().redo(model, null, null);
		// The paste went into an existing layer, so redo still leaves a single layer.
		assertEquals(1, model.getLayers().size());

		// With nothing selected, the same clipboard becomes a new layer appended at index 1 that
		// keeps the copied labels and names, e.g. "shapes1" on its second object, and is selected.
		EditOperations.paste(OP.COMMIT, model, new EditOperations.HierarchyPasteState(model, CEModel.getCEModelTreeAdapter(model),
				new Object[0], null, hierarchy, null));
		assertEquals(2, model.getLayers().size());
		CELayer pasted = model.getLayers().get(1);
		assertEquals(3, pasted.getLayerObjectCount());
		assertTrue(pasted.getLabel().startsWith("shapes"));
		assertEquals("shapes1", model.getAttributeMap().getStringVal(pasted.getLayerObjects().get(1), "/ce/name"));
		assertTrue(model.getSelectionProvider().isSelected(pasted));

		// The undos take the pastes back in reverse order: the first removes the new layer, the
		// second the three squares added to the original layer.
		OperationManager.getHistory().undo(model, null, null);
		assertEquals(Arrays.asList(layer), model.getLayers());
		OperationManager.getHistory().undo(model, null, null);
		assertEquals(3, layer.getLayerObjectCount());
	}

	/**
	 * Builds a CEGeometry from raw arrays and adds it to the test layer; getDerivables is
	 * overridden to return none, as in TestScenes.square.
	 */
	CEGeometry addShape(float[][] vertexAttr, int[][] indices, int[][] faces, CEGeometry.Material[] materials) {
		CEGeometry shape = new CEGeometry(model, "shape", vertexAttr, indices, faces, materials, null) {
			@Override
			public IDerivable[] getDerivables(boolean create) {
				return new IDerivable[0];
			}
		};
		layer.modify(Collections.singleton(shape), null, false);
		return shape;
	}

	@Test
	void deletingAnObjectTogetherWithItsFacesDeletesTheObject() throws Exception {
		ICELayerObject shape = layer.getLayerObjects().get(0);
		// An object selected together with one of its own faces is deleted as a whole, so three
		// squares become two.
		Object[] selection = { shape, ((CEGeometry) shape).getGeometry().getFaces().get(0) };
		EditOperations.deleteSelection(OP.COMMIT, model, null, new EditOperations.DeleteSelectionState(model, selection));
		assertEquals(2, layer.getLayerObjectCount());
		// Calling DeleteSceneElementState.delete directly, outside the operation, gives the same
		// result: two squares become one.
		new EditOperations.DeleteSceneElementState(model, new Object[] { layer.getLayerObjects().get(0),
				((CEGeometry) layer.getLayerObjects().get(0)).getGeometry().getFaces().get(0) }).delete();
		assertEquals(1, layer.getLayerObjectCount());
	}

	@Test
	void deletingFacesBeforeAMaterialKeepsTheLaterFacesOnIt() throws Exception {
		// Builds four unit quads side by side along x: face f, corner c lies at x 2f or 2f+1 and z
		// 0 or 1, e.g. f = 1, c = 2 gives (3, 0, 1); the texture array t stays all zero.
		float[] v = new float[48], t = new float[32];
		int[] corners = new int[16];
		for (int f = 0; f < 4; f++)
			for (int c = 0; c < 4; c++) {
				int i = 4 * f + c;
				v[3 * i] = 2 * f + (c == 1 || c == 2 ? 1 : 0);
				v[3 * i + 2] = c >= 2 ? 1 : 0;
				corners[i] = i;
			}
		CEGeometry.Material m0 = new CEGeometry.Material("a.png"), m1 = new CEGeometry.Material("b.png");
		// The faces' first row holds the corner counts of the four quads; the second, as the
		// expectations show, holds the face at which each material begins: m0 at face 0, m1 at
		// face 3.
		CEGeometry shape = addShape(new float[][] { v, t }, new int[][] { corners, corners.clone() },
				new int[][] { { 4, 4, 4, 4 }, { 0, 3 } }, new CEGeometry.Material[] { m0, m1 });
		// Deleting faces 1 and 2 leaves two quads; former face 3 is now face 1, so m1's start
		// moves from 3 to 1 and both materials remain.
		Object[] selection = { shape.getGeometry().getFaces().get(1), shape.getGeometry().getFaces().get(2) };
		EditOperations.deleteSelection(OP.COMMIT, model, null, new EditOperations.DeleteSelectionState(model, selection));
		assertArrayEquals(new int[] { 4, 4 }, shape.getFaces()[0]);
		assertArrayEquals(new int[] { 0, 1 }, shape.getFaces()[1], "the last face keeps its material");
		assertArrayEquals(new CEGeometry.Material[] { m0, m1 }, shape.getMaterials());
	}

	@Test
	void deletingTwoEdgesSharedByTwoCoplanarFacesMergesThemOnce() throws Exception {
		// a triangle A B C and a face C B A P Q R S wrapped around it, sharing the edges A-B and B-C
		float[] v = { 0, 0, 0, 2, 0, 0, 1, 0, 1, 0, 0, -2, 4, 0, -2, 4, 0, 3, 1, 0, 3 };
		// Indices hold the triangle A B C (0, 1, 2) and the seven-corner face C B A P Q R S; faces
		// are 3 and 7 corners with one material from face 0; every y is 0, so the two faces are
		// coplanar.
		CEGeometry shape = addShape(new float[][] { v }, new int[][] { { 0, 1, 2, 2, 1, 0, 3, 4, 5, 6 } },
				new int[][] { { 3, 7 }, { 0 } }, new CEGeometry.Material[] { new CEGeometry.Material(null) });
		// The first two edges of the geometry are the two edges that both faces share.
		Object[] selection = { shape.getGeometry().getEdge(0), shape.getGeometry().getEdge(1) };
		EditOperations.deleteSelection(OP.COMMIT, model, null, new EditOperations.DeleteSelectionState(model, selection));
		// Both shared edges fall into one merge, giving a single six-corner face instead of two.
		assertArrayEquals(new int[] { 6 }, shape.getFaces()[0], "one face A P Q R S C");
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, shape.getIndices()[0]);
		// B belongs to no face after the merge and is dropped, so the vertices are A, P, Q, R, S
		// and C at (1, 0, 1) in that order.
		assertArrayEquals(new float[] { 0, 0, 0, 0, 0, -2, 4, 0, -2, 4, 0, 3, 1, 0, 3, 1, 0, 1 }, shape.getVertexAttr()[0]);
	}
}
