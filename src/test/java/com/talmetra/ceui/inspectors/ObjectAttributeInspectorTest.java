package com.talmetra.ceui.inspectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;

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
import org.junit.jupiter.api.Test;

class ObjectAttributeInspectorTest {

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

	static void enter(Text field, String text) {
		field.setText(text);
		field.notifyListeners(SWT.DefaultSelection, new org.eclipse.swt.widgets.Event());
	}

	@Test
	void anObjectAttributeOfTheSelectedShapeIsEditedAndTextThatIsNoNumberIsRejected() {
		Shell shell = new Shell(Display.getDefault());
		try {
			CEModel model = new CEModel("scene");
			CEGeometry lot = new CEGeometry(model, "Lot", new float[][] { { 0, 0, 0, 1, 0, 0, 1, 0, 1 } }, new int[][] { { 0, 1, 2 } },
					new int[][] { { 3 }, { 0 } }, null, null) {
				@Override
				public com.esri.prt.clients.ce.IDerivable[] getDerivables(boolean create) {
					return new com.esri.prt.clients.ce.IDerivable[0];
				}
			};
			model.getAttributeMap().put(lot, "height", 10.0);
			Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
			inspector.selectionChanged("test", new StructuredSelection(lot));
			List<Class<?>> sections = new ArrayList<>();
			inspector.getAdapters().forEach(a -> sections.add(a.getClass()));
			assertEquals(true, sections.contains(ObjectAttributeInspector.class));

			Text height = find(inspector, "10");
			enter(height, "12.5");
			assertEquals(12.5, model.getAttributeMap().get(lot, "height"));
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
		com.talmetra.cemodel.CEModelProvider.getDefault().setCurrentModel(model);
		try {
			CEGeometry lot = new CEGeometry(model, "Lot", new float[][] { { 0, 0, 0, 1, 0, 0, 1, 0, 1 } }, new int[][] { { 0, 1, 2 } },
					new int[][] { { 3 }, { 0 } }, new CEGeometry.Material[] { new CEGeometry.Material(null) }, null) {
				@Override
				public com.esri.prt.clients.ce.IDerivable[] getDerivables(boolean create) {
					return new com.esri.prt.clients.ce.IDerivable[0];
				}
			};
			com.talmetra.cemodel.CELayer layer = new com.talmetra.ceshape.CEMeshLayer();
			model.addLayer(layer);
			layer.modify(List.of(lot), null, false);
			model.getAttributeMap().put(lot, "height", 10.0);
			Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
			inspector.selectionChanged("test", new StructuredSelection(lot));
			ObjectAttributeInspector section = (ObjectAttributeInspector) inspector.getAdapters().stream()
					.filter(a -> a instanceof ObjectAttributeInspector).findFirst().get();

			model.getAttributeMap().addFloatAttributeArray(lot, "widths", new double[] { 4, 7.5 });
			model.getChangeCore().flush();
			assertEquals(2, section.getAttributeList().get().size());
		} finally {
			com.talmetra.cemodel.CEModelProvider.getDefault().setCurrentModel(null);
			shell.dispose();
		}
	}
}
