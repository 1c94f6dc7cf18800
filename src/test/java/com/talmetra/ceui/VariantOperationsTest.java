/*
 * Tests the undoable variant operations on a scene with two mesh layers. setUp commits the adding
 * of variant A. It puts one layer in A's mask as a default layer left out of A, and gives the
 * other A's exclusive value. Each test then runs duplicate, delete or move and checks the variant
 * list, the active variant and the layers. Most tests also check them again after an undo through
 * OperationManager's global history. What that undo reverts depends on which operations were
 * recorded, as the move test shows.
 */
package com.talmetra.ceui;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEVariant;

import java.util.Arrays;

import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VariantOperationsTest {
	CEModel model;
	CELayer shared, own;
	CEVariant a;

	@BeforeEach
	void setUp() {
		model = new CEModel("scene");
		shared = TestScenes.meshLayer(model, "shared", 1);
		own = TestScenes.meshLayer(model, "own", 2);
		a = new CEVariant("A", "a", new RGB(1, 2, 3));
		VariantOperations.addNewVariant(OP.COMMIT, model, new VariantOperations.AddNewVariantState(model, a, true));
		shared.setVariant(a.getMask()); // a default layer left out of A
		// Holding A's exclusive value makes own a layer of A alone. Deleting A therefore removes
		// own, while shared, which holds A's mask, survives with its value cleared.
		own.setVariant(a.getExclusiveValue());
	}

	@Test
	void duplicateCopiesTheUnsharedLayersAndUndoes() throws Exception {
		CEVariant b = new CEVariant("B", "b", new RGB(4, 5, 6));
		// Duplicating A appends B after A and makes it active. Only own is copied, into a third
		// layer that carries B's unshared mask, with new objects that keep their names.
		VariantOperations.duplicateVariant(OP.COMMIT, model, new VariantOperations.DuplicateVariantState(model, a, b));

		assertEquals(Arrays.asList(a, b), model.getVariants().getVariants());
		assertSame(b, model.getVariants().getActiveVariant());
		assertEquals(3, model.getLayers().size());
		CELayer copy = model.getLayers().get(2);
		assertEquals(b.getUnsharedMask(), copy.getVariant());
		// This 2 is the object count own was built with, so every object was copied.
		assertEquals(2, copy.getLayerObjectCount());
		assertNotSame(own.getLayerObjects().get(0), copy.getLayerObjects().get(0));
		assertEquals("own0", model.getAttributeMap().getStringVal(copy.getLayerObjects().get(0), "/ce/name"));
		assertFalse(b.isVisible(shared), "a default layer left out of the base is left out of the new variant");
		assertFalse(b.isVisible(own));

		// The undo removes both B and the copied layer, and shared becomes visible in B again.
		OperationManager.getHistory().undo(model, null, null);
		assertEquals(Arrays.asList(a), model.getVariants().getVariants());
		assertEquals(Arrays.asList(shared, own), model.getLayers());
		assertTrue(b.isVisible(shared));
	}

	@Test
	void deleteRemovesOnlyLayersOfThatVariant() throws Exception {
		VariantOperations.deleteVariant(OP.COMMIT, model, new VariantOperations.DeleteVariantState(model, a));
		assertEquals(Arrays.asList(shared), model.getLayers());
		// Deleting A clears A's bits from shared and leaves 0, the value of a default layer that
		// is in every variant.
		assertEquals(0L, shared.getVariant());
		assertTrue(model.getVariants().getVariants().isEmpty());

		OperationManager.getHistory().undo(model, null, null);
		assertEquals(Arrays.asList(shared, own), model.getLayers());
		assertSame(a, model.getVariants().getActiveVariant());
	}

	@Test
	void moveStopsAtEitherEnd() throws Exception {
		CEVariant b = new CEVariant("B", "b", null);
		model.getVariants().addNewVariant(b, null);
		// Moving the first variant up and the last one down both leave the order A, B unchanged.
		VariantOperations.moveVariant(model, a, true);
		VariantOperations.moveVariant(model, b, false);
		assertEquals(Arrays.asList(a, b), model.getVariants().getVariants());
		VariantOperations.moveVariant(model, b, true);
		assertEquals(Arrays.asList(b, a), model.getVariants().getVariants());

		OperationManager.getHistory().undo(model, null, null); // undid the adding of A: the move was not recorded
		assertEquals(Arrays.asList(a, b), model.getVariants().getVariants());
	}
}
