/*
 * Stores a selection of two shapes as a selection set named through the dialog the command opens.
 * It then applies that set to an empty selection and checks both the order of the set's children
 * and the restored selection.
 */
package com.talmetra.ceui.commands.selection;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectSet;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.ceui.AddUpdateObjectSetDialog;
import com.talmetra.ceui.commands.TestScenes;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SelectionSetsTest {
	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	@Test
	void storeAndApplySelectionSet() throws Exception {
		CEModel model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"), TestScenes.shape("a", 0),
				TestScenes.shape("b", 20), TestScenes.shape("c", 40));
		List<ICELayerObject> shapes = model.getLayers().get(0).getLayerObjects();
		model.getSelectionProvider().setSelection(new StructuredSelection(new Object[] { shapes.get(0), shapes.get(2) }));
		// Presets the answer of the dialog the command opens: the add / update button and the name
		// corners.
		TestScenes.answer(AddUpdateObjectSetDialog.ADD_UPDATE_BUTTON_CODE, "corners");
		new NewSelectionSetCommand().execute((org.eclipse.core.commands.ExecutionEvent) null);

		CEObjectSet set = model.getSelectionSets().getObjectSet("corners");
		assertEquals(List.of(shapes.get(0), shapes.get(2)), List.of(set.getChildren(null))); // the rows of Edit Selection Sets
		// Clearing first makes the last assertion show the selection that applySelectionSet set,
		// not the one left from before.
		model.getSelectionProvider().setSelection(StructuredSelection.EMPTY);
		ObjectSetContribution.applySelectionSet(model, set);
		assertEquals(Set.of(shapes.get(0), shapes.get(2)), model.getSelectionProvider().getSelectedObjectsSet());
	}
}
