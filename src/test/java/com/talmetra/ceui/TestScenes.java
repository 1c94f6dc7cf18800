package com.talmetra.ceui;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceshape.CEMeshLayer;

/** Small scenes for the tests: mesh layers of unit squares. */
final class TestScenes {
	private TestScenes() {
	}

	static CEGeometry square(CEModel model, String name, float x) {
		return new CEGeometry(model, name, new float[][] { { x, 0, 0, x + 1, 0, 0, x + 1, 0, 1, x, 0, 1 } },
				new int[][] { { 0, 1, 2, 3 } }, new int[][] { { 4 }, { 0 } }, new CEGeometry.Material[] { new CEGeometry.Material(null) }, null) {
			@Override
			public IDerivable[] getDerivables(boolean create) {
				return new IDerivable[0];
			}
		};
	}

	/** A mesh layer with the given number of squares, added to the scene. */
	static CELayer meshLayer(CEModel model, String label, int shapes) {
		CELayer layer = new CEMeshLayer();
		layer.setLabel(label);
		model.addLayer(layer);
		for (int i = 0; i < shapes; i++) {
			CEGeometry shape = square(model, label + i, i * 2);
			layer.modify(java.util.Collections.singleton(shape), null, false);
			model.getAttributeMap().putNoUpdate(shape, "/ce/name", label + i);
		}
		return layer;
	}
}
