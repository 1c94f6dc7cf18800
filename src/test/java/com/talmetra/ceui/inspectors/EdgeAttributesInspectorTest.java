/*
 * Checks that the edge inspector edits per-edge street attributes. Selecting two edges of a quad
 * shape and entering a width writes only their entries of the shape's edge array. Edges of a shape
 * without that array get no adapter. The shapes are CEGeometry subclasses with no derivables, and
 * the text entry goes through the helpers of ObjectAttributeInspectorTest.
 */
package com.talmetra.ceui.inspectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;

import java.util.List;

import org.corebounce.inspectors.Inspector;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class EdgeAttributesInspectorTest {

	private static CEGeometry quad(CEModel model, String name) {
		// A single four-corner face, ten wide and four deep in the x-z plane; returning an empty
		// array from getDerivables leaves the shape without rule derivables.
		return new CEGeometry(model, name, new float[][] { { 0, 0, 0, 10, 0, 0, 10, 0, 4, 0, 0, 4 } }, new int[][] { { 0, 1, 2, 3 } },
				new int[][] { { 4 }, { 0 } }, null, null) {
			@Override
			public com.esri.prt.clients.ce.IDerivable[] getDerivables(boolean create) {
				return new com.esri.prt.clients.ce.IDerivable[0];
			}
		};
	}

	@Test
	void aStreetWidthEnteredForSelectedEdgesLandsInTheirShapesEdgeArray() {
		Shell shell = new Shell(Display.getDefault());
		try {
			CEModel model = new CEModel("scene");
			CEGeometry street = quad(model, "Street");
			// an array shorter than the shape's four edges: set, it spans them all
			model.getAttributeMap().addFloatAttributeArray(street, "/ce/street/streetWidth", new double[] { 8, 8, 8 });
			C3DBufferGeometry.Edge[] edges = street.getComponents().getComponents().getEdges();
			Inspector inspector = new Inspector(shell, SWT.NONE, null, null);
			inspector.selectionChanged("test", new StructuredSelection(List.of(edges[0], edges[1])));
			assertEquals(List.of(EdgeAttributesInspector.class), inspector.getAdapters().stream().map(Object::getClass).toList());

			// The field showing 8.0 holds the width both selected edges share.
			ObjectAttributeInspectorTest.enter(ObjectAttributeInspectorTest.find(inspector, "8.0"), "12");
			// Edges 0 and 1 take 12, edge 2 keeps its 8, and edge 3, past the old array's end,
			// reads 0 now that the array spans all four edges.
			assertArrayEquals(new double[] { 12, 12, 8, 0 }, (double[]) model.getAttributeMap().getArray(street, "/ce/street/streetWidth"));

			// the edges of a shape without edge attributes show no edge section
			inspector.selectionChanged("test", new StructuredSelection(quad(model, "Lot").getComponents().getComponents().getEdges()[0]));
			// An empty adapter list, not an empty section.
			assertEquals(List.of(), inspector.getAdapters());
		} finally {
			shell.dispose();
		}
	}
}
