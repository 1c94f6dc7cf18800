/*
 * Tests removing materials through the list adapter of the material section, on a shape of two
 * triangles with one material each. lot builds that shape, and inspect returns the first
 * MaterialInspector that an inspector on it shows. The tests check that removal leaves one
 * material and one face map entry, and that undo brings the material back. They also check that
 * faces keep a valid material index and that only the removed material is disposed.
 */
package com.talmetra.ceui.inspectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;

import org.corebounce.inspectors.Inspector;
import org.corebounce.operations.OperationManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class MaterialInspectorTest {

	/** Two triangles, each with its own material. */
	static CEGeometry lot(CEModel model, CEGeometry.Material first, CEGeometry.Material second) {
		// Four corners and six indices make two triangles; the two materials are passed in order,
		// and getDerivables is overridden to return none.
		return new CEGeometry(model, "Lot", new float[][] { { 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1 } },
				new int[][] { { 0, 1, 2, 0, 2, 3 } }, new int[][] { { 3, 3 }, { 0, 1 } }, new CEGeometry.Material[] { first, second }, null) {
			@Override
			public com.esri.prt.clients.ce.IDerivable[] getDerivables(boolean create) {
				return new com.esri.prt.clients.ce.IDerivable[0];
			}
		};
	}

	/** The material section of an inspector on the shape. */
	static MaterialInspector inspect(Shell shell, CEGeometry lot) {
		Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
		inspector.selectionChanged("test", new StructuredSelection(lot));
		// Other adapters can be shown for the shape, so the material section is picked by type.
		return (MaterialInspector) inspector.getAdapters().stream().filter(a -> a instanceof MaterialInspector).findFirst().get();
	}

	@Test
	void removingAMaterialOfTheSelectedShapeMergesItsFacesAndIsUndone() {
		Shell shell = new Shell(Display.getDefault());
		try {
			CEModel model = new CEModel("scene");
			CEGeometry lot = lot(model, new CEGeometry.Material(null), new CEGeometry.Material("/p/assets/roof.png"));
			MaterialInspector materials = inspect(shell, lot);

			// Removing the second material leaves one material, and the shape's face map has one
			// entry.
			materials.listAdapter.removeRow(1);
			assertEquals(1, lot.getMaterials().length);
			assertEquals(1, lot.getFaces()[1].length);

			// One undo restores the removed material at index 1 with its texture path.
			OperationManager.getHistory().undo(model, null, null);
			assertEquals("/p/assets/roof.png", lot.getMaterials()[1].getWSTexturePath());
		} catch (org.eclipse.core.commands.ExecutionException e) {
			throw new AssertionError(e);
		} finally {
			shell.dispose();
		}
	}

	@Test
	void removingTheFirstMaterialKeepsEveryFaceInAMaterialAndDisposesOnlyTheRemovedOne() {
		Shell shell = new Shell(Display.getDefault());
		try {
			CEGeometry.Material plain = new CEGeometry.Material(null);
			CEGeometry.Material roof = new CEGeometry.Material("/p/assets/roof.png");
			CEGeometry lot = lot(new CEModel("scene"), plain, roof);
			MaterialInspector materials = inspect(shell, lot);

			materials.listAdapter.removeRow(0);
			// The remaining material moves to index 0.
			assertSame(roof, lot.getMaterials()[0]);
			// the first face map entry stays 0, so face 0 keeps a material
			assertArrayEquals(new int[] { 0 }, lot.getFaces()[1]);
			// Only the removed material is disposed; the kept one stays usable.
			assertTrue(plain.isDisposed());
			assertFalse(roof.isDisposed());
		} finally {
			shell.dispose();
		}
	}
}
