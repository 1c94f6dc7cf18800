/*
 * Uses a parameter class with three fields (Scale, Offset, Merge) to check named presets. The
 * preset buttons store the current values under a name in the scene model and applying a selected
 * preset copies them back. Saving under an existing name replaces that preset in both the preset
 * list and the combo. Two further tests check that an edited copy leaves the original alone and
 * that put rejects values of the wrong type.
 */
package com.talmetra.ceui.wizards;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEModel;
import com.talmetra.coords.CoordSys;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.Flags;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Import parameters saved as a named preset in the scene and applied again (CEImportParams + CEPresetButtons). */
class ImportPresetsTest {

	/**
	 * Defaults are Scale 1.0, Offset a zero vector and Merge false, and the values' types are
	 * fixed by these first puts.
	 */
	public static class Params extends CEImportParams {
		private static final long serialVersionUID = 1L;

		public Params() {
			super(Flags.Flag.WS_FILE);
			put("Scale", 1.0);
			put("Offset", new double[] { 0, 0, 0 });
			put("Merge", Boolean.FALSE);
		}

		@Override
		protected Tuple2<C3DBoundingBox, CoordSys> compBoundingBoxAndCoordSys() {
			// No bounding box or coordinate system is computed; these tests never import.
			return null;
		}
	}

	private final Shell shell = new Shell(Display.getDefault());

	@AfterEach
	void tearDown() {
		shell.dispose();
	}

	@Test
	void paramsRoundTripThroughAPreset() {
		CEModel model = new CEModel("scene");
		Params params = new Params();
		CEPresetButtons<Params> presets = new CEPresetButtons<>(model, params, null);
		// createControl builds the combo that presetsUI holds.
		presets.createControl(shell);

		params.getFieldInfo("Scale").trySet(2.5);
		params.getFieldInfo("Offset").trySet(new double[] { 10, 0, -4 });
		params.getFieldInfo("Merge").trySet(Boolean.TRUE);
		presets.storeNamedPreset("city block");

		// Resets the fields to their defaults, so applying the preset visibly changes all three.
		params.getFieldInfo("Scale").trySet(1.0);
		params.getFieldInfo("Offset").trySet(new double[] { 0, 0, 0 });
		params.getFieldInfo("Merge").trySet(Boolean.FALSE);
		// Index 0 is the only preset stored so far.
		presets.setSelection(0);
		presets.applyPreset();
		assertEquals(2.5, params.get("Scale"));
		assertArrayEquals(new double[] { 10, 0, -4 }, (double[]) params.get("Offset"));
		assertEquals(Boolean.TRUE, params.get("Merge"));

		// the preset is kept in the scene, and a fresh page finds it there
		Params stored = AdaptableHelper.load(model, Params.class, "city block");
		assertNotNull(stored);
		assertEquals(2.5, stored.get("Scale"));
		// The model holds exactly one key for this class.
		assertArrayEquals(new String[] { "city block" }, model.getAOSKeys(Params.class));
	}

	@Test
	void savingUnderTheSameNameReplacesThePreset() {
		CEModel model = new CEModel("scene");
		Params params = new Params();
		CEPresetButtons<Params> presets = new CEPresetButtons<>(model, params, null);
		presets.createControl(shell);
		// The combo item is added by hand so that the list and the combo both start with one
		// entry.
		presets.add(new Params(), false);
		presets.presetsUI.get().add("defaults");
		new CEPresetButtons<>(presets); // sharing the presets, on a page not shown yet: no combo
		params.getFieldInfo("Scale").trySet(3.0);
		presets.storeNamedPreset("mine");
		params.getFieldInfo("Scale").trySet(4.0);
		// The second save under "mine" replaces the first, so there are two entries, "defaults"
		// and "mine", in the list and in the combo.
		presets.storeNamedPreset("mine");
		assertEquals(2, presets.presets.size());
		assertEquals(2, presets.presetsUI.get().getItemCount());
		// Index 1 is "mine", and applying it gives 4.0 from the later save.
		presets.setSelection(1);
		params.getFieldInfo("Scale").trySet(0.0);
		presets.applyPreset();
		assertEquals(4.0, params.get("Scale"));
	}

	@Test
	void editingACopyLeavesTheShownParamsAlone() {
		Params params = new Params();
		params.getFieldInfos(); // the page shows the fields
		// The copy is edited through its own field infos, and the original keeps Scale at 1.0.
		CEImportParams copy = params.copy();
		for (org.corebounce.caf.FieldInfo fi : copy.getFieldInfos())
			if (fi.getField().equals("Scale"))
				fi.trySet(4.0);
		assertEquals(4.0, copy.get("Scale"));
		assertEquals(1.0, params.get("Scale"));
	}

	@Test
	void paramsRejectValuesOfOtherTypes() {
		Params params = new Params();
		// A value that is not a double throws IllegalArgumentException and null throws
		// NullPointerException, and neither changes the stored 1.0.
		assertThrows(IllegalArgumentException.class, () -> params.put("Scale", new Object()));
		assertThrows(NullPointerException.class, () -> params.put("Scale", null));
		assertEquals(1.0, params.get("Scale"));
	}
}
