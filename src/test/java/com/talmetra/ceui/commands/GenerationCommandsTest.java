/*
 * Tests the generation commands on a scene of two lots where only the first is selected. Derive
 * and regenerate raise the selected lot's generation, seed update and reset change its seed with
 * undo, and nothing runs without a current scene. setUp keeps the first derivable of each shape,
 * so the tests can check that the unselected one is left alone.
 */
package com.talmetra.ceui.commands;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICELayerObject;

import java.util.List;

import org.corebounce.operations.OperationManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GenerationCommandsTest {
	CEModel model;
	IDerivable lot, other;

	@BeforeEach
	void setUp() throws Exception {
		model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"), TestScenes.shape("lot", 0), TestScenes.shape("other", 20));
		List<ICELayerObject> shapes = model.getLayers().get(0).getLayerObjects();
		lot = CGA.derivable(shapes.get(0));
		other = CGA.derivable(shapes.get(1));
		model.getSelectionProvider().setSelection(new StructuredSelection(shapes.get(0)));
	}

	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	@Test
	void deriveThenRegenerate() throws Exception {
		new DeriveCommand().execute(null);
		// Deriving gives the selected lot generation 1. The unselected lot gets no derivation
		// context at all.
		assertEquals(1, lot.getDerivationContext().getGeneration());
		assertNull(other.getDerivationContext());
		new RegenerateCommand().execute(null);
		// Regenerating derives the already generated lot again, raising its generation to 2.
		assertEquals(2, lot.getDerivationContext().getGeneration());
		assertNull(other.getDerivationContext(), "only generated models are regenerated");
	}

	@Test
	void updateThenResetSeedIsUndoable() throws Exception {
		int initial = lot.getSeed();
		new UpdateSeedCommand().execute(null);
		int updated = lot.getSeed();
		assertEquals(updated, lot.getDerivationContext().getSeed(), "update seed generates with the new seed");
		new ResetSeedCommand().execute(null);
		assertEquals(initial, lot.getSeed());
		// The undo reverts only the reset, so the seed returns to the updated value and not to the
		// initial one.
		OperationManager.getHistory().undo(model, null, null);
		assertEquals(updated, lot.getSeed());
	}

	@Test
	void nothingHappensWithoutScene() throws Exception {
		// With the current model cleared the command finds no scene, and the lot stays underived.
		CEModelProvider.getDefault().setCurrentModel(null);
		new DeriveCommand().execute(null);
		assertNull(lot.getDerivationContext());
	}
}
