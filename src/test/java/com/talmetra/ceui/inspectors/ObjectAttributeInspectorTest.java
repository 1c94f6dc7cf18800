/*
 * Tests the object-attribute section of the inspector and the list-edit dialog in a real SWT
 * shell. Each test builds a one-triangle "Lot" shape and writes attributes straight into the
 * model's attribute map. It then drives the widgets the way a user would: it types into a Text and
 * fires DefaultSelection, expands a tree item or presses OK. Finally it reads the map back. Shells
 * are disposed in finally blocks, and the test that sets the provider's current model also clears
 * it there.
 */
package com.talmetra.ceui.inspectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.talmetra.cemodel.AttributeRow;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.inspectors.Inspector;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

class ObjectAttributeInspectorTest {

	/**
	 * Depth-first search of the widget tree for the first Text whose content equals the given
	 * string exactly. It returns null when no field shows that text, so a caller that uses the
	 * result at once fails with a NullPointerException.
	 */
	static Text find(Control control, String text) {
		if (control instanceof Text && ((Text) control).getText().equals(text))
			return (Text) control;
		if (control instanceof Composite)
			for (Control c : ((Composite) control).getChildren()) {
				Text t = find(c, text);
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * The text is set before the DefaultSelection event (the event a single-line Text sends on
	 * Enter), so the section's listener reads the new value as if the user had typed it and
	 * pressed Enter.
	 */
	static void enter(Text field, String text) {
		field.setText(text);
		field.notifyListeners(SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
	}

	@Test
	void anObjectAttributeOfTheSelectedShapeIsEditedAndTextThatIsNoNumberIsRejected() {
		Shell shell = new Shell(Display.getDefault());
		try {
			CEModel model = new CEModel("scene");
			CEGeometry lot = lot(model);
			// The stored 10.0 is expected to be shown as "10"; the search for the height field
			// below depends on that exact text.
			model.getAttributeMap().put(lot, "height", 10.0);
			Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
			inspector.selectionChanged("test", new StructuredSelection(lot));
			List<Class<?>> sections = new ArrayList<>();
			// Only the adapter classes are collected, so the assertion checks that an
			// ObjectAttributeInspector is among the sections chosen for a selected CEGeometry.
			inspector.getAdapters().forEach(a -> sections.add(a.getClass()));
			assertEquals(true, sections.contains(ObjectAttributeInspector.class));

			Text height = find(inspector, "10");
			enter(height, "12.5");
			assertEquals(12.5, model.getAttributeMap().get(lot, "height"));
			// Text that is no number must leave the stored 12.5 in place and put "12.5" back into
			// the field.
			enter(height, "tall");
			assertEquals(12.5, model.getAttributeMap().get(lot, "height"));
			assertEquals("12.5", height.getText());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void anArrayWrittenOutsideAnOperationAsTheListDialogDoesShowsInTheSection() {
		Shell shell = new Shell(Display.getDefault());
		CEModel model = new CEModel("scene");
		// The model is made current here and reset to null in finally, so later tests do not start
		// with this scene.
		com.talmetra.cemodel.CEModelProvider.getDefault().setCurrentModel(model);
		try {
			// Same triangle as lot(), but with one material. getDerivables returns an empty array,
			// so the shape has no derivables.
			CEGeometry lot = new CEGeometry(model, "Lot", new float[][] { { 0, 0, 0, 1, 0, 0, 1, 0, 1 } }, new int[][] { { 0, 1, 2 } },
					new int[][] { { 3 }, { 0 } }, new CEGeometry.Material[] { new CEGeometry.Material(null) }, null) {
				@Override
				public com.esri.prt.clients.ce.IDerivable[] getDerivables(boolean create) {
					return new com.esri.prt.clients.ce.IDerivable[0];
				}
			};
			com.talmetra.cemodel.CELayer layer = new com.talmetra.ceshape.CEMeshLayer();
			model.addLayer(layer);
			// The shape goes into a mesh layer added to the model before any attribute is written.
			layer.modify(List.of(lot), null, false);
			model.getAttributeMap().put(lot, "height", 10.0);
			Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
			inspector.selectionChanged("test", new StructuredSelection(lot));
			ObjectAttributeInspector section = (ObjectAttributeInspector) inspector.getAdapters().stream()
					.filter(a -> a instanceof ObjectAttributeInspector).findFirst().get();

			// The array is written to the map directly, not through an operation. The section is
			// expected to count two entries only after the change core is flushed.
			model.getAttributeMap().addFloatAttributeArray(lot, "widths", new double[] { 4, 7.5 });
			model.getChangeCore().flush();
			assertEquals(2, section.getAttributeList().get().size());
		} finally {
			com.talmetra.cemodel.CEModelProvider.getDefault().setCurrentModel(null);
			shell.dispose();
		}
	}

	/**
	 * Depth-first search returning the first Tree in the widget hierarchy, or null if there is
	 * none.
	 */
	static Tree findTree(Control control) {
		if (control instanceof Tree)
			return (Tree) control;
		if (control instanceof Composite)
			for (Control c : ((Composite) control).getChildren()) {
				Tree t = findTree(c);
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * Nine floats give three vertices, (0,0,0), (1,0,0) and (1,0,1), and one face indexes them in
	 * order. Materials are null, and getDerivables returns an empty array.
	 */
	static CEGeometry lot(CEModel model) {
		return new CEGeometry(model, "Lot", new float[][] { { 0, 0, 0, 1, 0, 0, 1, 0, 1 } }, new int[][] { { 0, 1, 2 } },
				new int[][] { { 3 }, { 0 } }, null, null) {
			@Override
			public com.esri.prt.clients.ce.IDerivable[] getDerivables(boolean create) {
				return new com.esri.prt.clients.ce.IDerivable[0];
			}
		};
	}

	@Test
	void theTableEditorOpensOnArraysOfDifferentLengthsAndOnAColumnWithoutUnderscore() {
		Shell shell = new Shell(Display.getDefault());
		try {
			CEModel model = new CEModel("scene");
			CEGeometry lot = lot(model);
			CEObjectAttributeMap am = model.getAttributeMap();
			// Three arrays of lengths 1, 2 and 3 share the prefix "roof". The dialog opens on
			// roof_a with the last flag true and must still build its columns.
			am.addFloatAttributeArray(lot, "roof", new double[] { 1 });
			am.addFloatAttributeArray(lot, "roof_a", new double[] { 1, 2 });
			am.addFloatAttributeArray(lot, "roof_b", new double[] { 1, 2, 3 });
			ListEditDialog dialog = new ListEditDialog(shell, am, new IAttributeObject[] { lot },
					new AttributeRow.ArrayRow(am, "roof_a", CGABackendInfo.Type.FLOATA), "roof_a", true);
			dialog.create();
			TreeColumn[] columns = findTree(dialog.getShell()).getColumns();
			// "roof" has no underscore and keeps its whole name as the header, while "roof_a" is
			// headed by its suffix "a".
			assertEquals("roof", columns[1].getText());
			assertEquals("a", columns[2].getText());
			dialog.close();
		} finally {
			shell.dispose();
		}
	}

	@Test
	void aClearedCellOfABooleanListIsSavedAsFalse() {
		Shell shell = new Shell(Display.getDefault());
		try {
			CEModel model = new CEModel("scene");
			CEGeometry lot = lot(model);
			CEObjectAttributeMap am = model.getAttributeMap();
			am.addBooleanAttributeArray(lot, "open", new boolean[] { true, true });
			ListEditDialog dialog = new ListEditDialog(shell, am, new IAttributeObject[] { lot },
					new AttributeRow.ArrayRow(am, "open", CGABackendInfo.Type.BOOLA), "open", false);
			dialog.create();
			TreeItem object = findTree(dialog.getShell()).getItem(0);
			// notifyListeners does not expand the item itself. The Expand event is sent by hand so
			// that the dialog's expand listener fills in the object's child rows before one is
			// edited.
			org.eclipse.swt.widgets.Event expand = new org.eclipse.swt.widgets.Event();
			expand.item = object;
			object.getParent().notifyListeners(SWT.Expand, expand);
			// the user clears the first cell
			((String[]) object.getItem(0).getData())[1] = "";
			dialog.okPressed();
			assertArrayEquals(new boolean[] { false, true }, (boolean[]) am.getArray(lot, "open"));
		} finally {
			shell.dispose();
		}
	}
}
