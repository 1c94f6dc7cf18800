package com.talmetra.ceui.commands;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cga.CESingleDerivableSource;

import org.corebounce.operations.OperationManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GenerationCommandsTest {
	CEModel model;
	CESingleDerivableSource lot, other;

	@BeforeEach
	void setUp() {
		model = new CEModel("scene");
		CEModelProvider.getDefault().setCurrentModel(model);
		lot = new CESingleDerivableSource(model, "lot", new float[] { 0, 0, 1, 0, 1, 1 });
		other = new CESingleDerivableSource(model, "other", new float[] { 0, 0, 1, 0, 1, 1 });
		model.getSelectionProvider().setSelection(new StructuredSelection(lot));
	}

	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	static IDerivable derivable(CESingleDerivableSource s) {
		return s.getDerivables(false)[0];
	}

	@Test
	void deriveGeneratesOnlyTheSelectedShape() throws Exception {
		new DeriveCommand().execute(null);
		assertEquals(1, lot.getDerivationContext().getGeneration());
		assertNull(other.getDerivationContext());
	}

	@Test
	void resetAndUpdateSeedAreUndoable() throws Exception {
		IDerivable d = derivable(lot);
		int initial = d.getSeed();
		new UpdateSeedCommand().execute(null);
		int updated = d.getSeed();
		assertNotNull(lot.getDerivationContext(), "update seed generates");
		assertEquals(updated, lot.getDerivationContext().getSeed());
		new ResetSeedCommand().execute(null);
		assertEquals(initial, d.getSeed());
		OperationManager.getHistory().undo(model, null, null);
		assertEquals(updated, d.getSeed());
	}

	@Test
	void commandsSkipWithoutScene() throws Exception {
		CEModelProvider.getDefault().setCurrentModel(null);
		new DeriveCommand().execute(null);
		assertNull(lot.getDerivationContext());
	}
}
