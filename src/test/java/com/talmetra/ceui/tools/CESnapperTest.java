package com.talmetra.ceui.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.guides.CEGuideLayer;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.snapper.SnapResult;
import org.corebounce.lib3d2.snapper.SnapResults;
import org.corebounce.lib3d2.snapper.SnapTargets;
import org.corebounce.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;
import org.junit.jupiter.api.Test;

class CESnapperTest {
	final CEGeometry square = ToolScenes.square(null, 0, 0);
	final CEModel model = ToolScenes.scene(square);
	final C3DContext ctx = ToolScenes.topView(model, 0.5f, 0.5f);
	final CESnapper snapper = new CESnapper(model.findLayers(CEGuideLayer.class).get(0));
	final AdvancedToolDispatcher<CEModel> td = new AdvancedToolDispatcher<CEModel>(model, null) {
		@Override
		public CESnapper getSnapper() {
			return snapper;
		}
	};

	SnapResults snapNear(Vector3Df p, float dx, float dy) {
		td.setC3DContext(ctx);
		UIVector pos = ctx.mapToViewport(p).getScreenPos().add(new UIVector(dx, dy));
		return snapper.computeSnaps(ctx, td, pos, null, new SnapTargets().snapToAll());
	}

	@Test
	void aPointerNearACornerSnapsToThatVertex() {
		Vector3Df corner = new Vector3Df(1, 0, 1);
		SnapResults r = snapNear(corner, 3, -2);

		SnapResult first = r.getFirstSnapResult();
		assertEquals(SnapResult.SnapType.Vertex, first.getSnapType());
		assertTrue(first.getSnapObject() instanceof C3DBufferGeometry.Vertex);
		assertEquals(corner, r.getSnapPosition());
		assertSame(square, CESnapper.getSnappedGeometry(first));
	}

	@Test
	void aPointerInsideTheFaceSnapsToTheFace() {
		SnapResults r = snapNear(new Vector3Df(0.5f, 0, 0.5f), 0, 0);

		assertEquals(SnapResult.SnapType.Face, r.getFirstSnapResult().getSnapType());
		assertEquals(0, r.getSnapPosition().y(), 1e-4f);
	}

	@Test
	void switchedOffSnappingSnapsNothingWhereDisablingIsAllowed() {
		snapper.setEnabled(false);
		td.setC3DContext(ctx);
		UIVector pos = ctx.mapToViewport(new Vector3Df(1, 0, 1)).getScreenPos();

		assertTrue(snapper.computeSnaps(ctx, td, pos, null, new SnapTargets().snapToAll().allowDisable()).isEmpty());
		assertFalse(snapper.computeSnaps(ctx, td, pos, null, new SnapTargets().snapToAll()).isEmpty());
	}
}
