/*
 * End-to-end test of the report section. It writes a CGA rule file with report calls, opens a
 * scene of three shapes and generates all of them with DeriveCommand. It then inspects the first
 * two and reads the table as text. Finally it regenerates one shape with another start rule and
 * checks that the same table object shows the new sums without being asked again.
 */
package com.talmetra.ceui.inspectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cga.CERuleFile;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.ceui.commands.DeriveCommand;
import com.talmetra.ceui.commands.TestScenes;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.inspectors.Inspector;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

class ReportInspectorTest {

	/**
	 * Joins each row's cells across all columns with single spaces, so a row compares as one
	 * string.
	 */
	private static List<String> rows(Table table) {
		List<String> rows = new ArrayList<>();
		for (TableItem item : table.getItems()) {
			List<String> cells = new ArrayList<>();
			for (int i = 0; i < table.getColumnCount(); i++)
				cells.add(item.getText(i));
			rows.add(String.join(" ", cells));
		}
		return rows;
	}

	@Test
	void selectedShapesShowTheirReportsSummedAndUpdateWhenGeneratedAgain() throws Exception {
		// Lot reports area 100 and calls Floor twice, each time reporting floors 1.5. Big reports
		// only area 300.
		CERuleFile.get(TestScenes.file("/p/rules/reports.cga",
				"@StartRule\nLot -->\n  report(\"area\", 100) Floor Floor\nFloor -->\n  report(\"floors\", 1.5)\n@StartRule\nBig -->\n  report(\"area\", 300)\n"));
		CEModel model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"), TestScenes.shape("a", 0),
				TestScenes.shape("b", 20), TestScenes.shape("c", 40));
		List<IDerivable> shapes = new ArrayList<>();
		for (Object o : model.getLayers().get(0).getLayerObjects()) {
			IDerivable d = ((IDerivableSource) o).getDerivables(false)[0];
			d.setRuleBase("/p/rules/reports.cga");
			// Only the second shape (b) starts with Big; a and c start with Lot.
			d.setStartRule(shapes.size() == 1 ? "Big" : "Lot");
			shapes.add(d);
		}
		Shell shell = new Shell(Display.getDefault());
		try {
			// All three shapes are selected for the derive command, but only the first two are
			// then given to the inspector.
			model.getSelectionProvider().setSelection(new StructuredSelection(model.getLayers().get(0).getLayerObjects()));
			new DeriveCommand().execute(null);
			Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
			inspector.selectionChanged("test", new StructuredSelection(shapes.subList(0, 2)));
			ReportInspector reports = (ReportInspector) inspector.getAdapters().stream().filter(a -> a instanceof ReportInspector).findFirst().get();
			Table table = reports.tableVUI.get().getTable();
			assertEquals("% of Selection", table.getColumn(6).getText());
			// a: area 100, floors 1.5 twice; b: area 300; the scene adds c (as a): area 500 and floors 6 in all
			assertEquals(List.of("area 2 400.00 200.00 100.00 300.00 99.26 80.00", "floors 2 3.00 1.50 1.50 1.50 0.74 50.00"), rows(table));

			// Switching b to Lot and regenerating only b must update the existing table.
			shapes.get(1).setStartRule("Lot");
			CGAUtilities.deriveMultiple((java.util.concurrent.CountDownLatch) null, shapes.get(1));
			// Now a and b are both Lot: area 200 and floors 6 over 206 in all give 97.09 and 2.91.
			// The scene totals are area 300 and floors 9, so both shares are 66.67.
			assertEquals(List.of("area 2 200.00 100.00 100.00 100.00 97.09 66.67", "floors 4 6.00 1.50 1.50 1.50 2.91 66.67"), rows(table));
		} finally {
			shell.dispose();
			// The current model is cleared after the shell is disposed, so later tests start with
			// no open scene.
			CEModelProvider.getDefault().setCurrentModel(null);
		}
	}
}
