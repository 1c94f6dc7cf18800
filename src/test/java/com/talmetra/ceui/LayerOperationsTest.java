/*
 * Merges two mesh layers while a static model layer of another kind is also in the list, then
 * undoes the merge, checking the layer order, label, object count and object names both ways,
 * including the order the model's tree adapter gives.
 */
package com.talmetra.ceui;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.CEStaticModelLayer;

import java.util.Arrays;

import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.junit.jupiter.api.Test;

class LayerOperationsTest {
	@Test
	void mergeJoinsLayersOfOneKindAndUndoSplitsThem() throws Exception {
		CEModel model = new CEModel("scene");
		CELayer a = TestScenes.meshLayer(model, "A", 1);
		CELayer other = new CEStaticModelLayer();
		model.addLayer(other);
		CELayer b = TestScenes.meshLayer(model, "B", 2);

		// b is listed before a, yet a keeps its place and takes b's objects: label "A+B", 1 + 2 =
		// 3 objects, and the other layer is left alone.
		LayerOperations.mergeLayers(OP.COMMIT, model, new LayerOperations.MergeState(model, Arrays.asList(b, a, other)));
		assertEquals(Arrays.asList(a, other), model.getLayers());
		assertEquals("A+B", a.getLabel());
		assertEquals(3, a.getLayerObjectCount());
		assertEquals("B1", model.getAttributeMap().getStringVal(a.getLayerObjects().get(2), "/ce/name"));

		OperationManager.getHistory().undo(model, null, null);
		assertEquals(Arrays.asList(a, other, b), model.getLayers());
		// Undo must also put b back at the end of the tree adapter's children, not only of the
		// layer list.
		assertEquals(Arrays.asList(a, other, b), Arrays.asList(CEModel.getCEModelTreeAdapter(model).getRoot().getChildren(null)));
		assertEquals("A", a.getLabel());
		assertEquals(2, b.getLayerObjectCount());
		assertEquals("B1", model.getAttributeMap().getStringVal(b.getLayerObjects().get(1), "/ce/name"));
	}
}
