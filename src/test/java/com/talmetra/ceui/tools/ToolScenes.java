package com.talmetra.ceui.tools;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.ceshape.CEMeshLayer;

import java.util.Collections;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.state.C3DCameraState;
import org.corebounce.lib3d2.state.C3DCameras;

/** A scene of unit squares on the ground and a viewport looking straight down at it. */
final class ToolScenes {
	private ToolScenes() {
	}

	static CEGeometry square(CEModel model, float x, float z) {
		return new CEGeometry(model, "s" + x, new float[][] { { x, 0, z, x + 1, 0, z, x + 1, 0, z + 1, x, 0, z + 1 } },
				new int[][] { { 0, 1, 2, 3 } }, new int[][] { { 4 }, { 0 } }, new CEGeometry.Material[] { new CEGeometry.Material(null) }, null) {
			@Override
			public IDerivable[] getDerivables(boolean create) {
				return new IDerivable[0];
			}
		};
	}

	/** A scene with a guide layer and a mesh layer holding the given squares. */
	static CEModel scene(CEGeometry... shapes) {
		CEModel model = new CEModel("scene");
		model.addLayer(new CEGuideLayer());
		CELayer layer = new CEMeshLayer();
		model.addLayer(layer);
		for (CEGeometry s : shapes)
			layer.modify(Collections.singleton(s), null, false);
		return model;
	}

	/** An 800 x 600 viewport 20 units above (cx, 0, cz), looking down, showing the model's objects. */
	static C3DContext topView(CEModel model, float cx, float cz) {
		C3DContext ctx = new C3DContext(null, null);
		ctx.setViewportSize(800, 600);
		C3DCameraState state = new C3DCameraState(0, 90, 20);
		state.setPoi(cx, 0, cz);
		ctx.setCamera(new C3DCameras.Camera(null, null, "test", state));
		for (CELayer l : model.getLayers())
			for (Object o : l.getLayerObjects())
				if (o instanceof IC3DObject) ctx.addObjects(Collections.singleton((IC3DObject) o));
		return ctx;
	}
}
