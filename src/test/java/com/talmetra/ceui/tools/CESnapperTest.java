/*
 * Tests CESnapper in a top view of a unit square. JUnit creates a new instance for every test, so
 * each test gets fresh fields. The dispatcher subclass hands out this snapper. snapNear maps a
 * world point to the screen, shifts it by a few pixels and asks for snaps of every type.
 */
package com.talmetra.ceui.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.guides.CEGuide;
import com.talmetra.cemodel.guides.CEGuideLayer;
import com.talmetra.ceshape.CEMeshLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.snapper.SnapFeature;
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
	/**
	 * The snapper works against the first guide layer of the scene.
	 */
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
		// The pointer is 3 px right of and 2 px above the corner, yet the snap must be exactly the
		// corner vertex of the square.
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
		// A face snap of the flat square must lie in the plane y = 0.
		assertEquals(0, r.getSnapPosition().y(), 1e-4f);
	}

	@Test
	void switchedOffSnappingSnapsNothingWhereDisablingIsAllowed() {
		// Disabling only takes effect when the targets allow it; without allowDisable the same
		// query still snaps.
		snapper.setEnabled(false);
		td.setC3DContext(ctx);
		UIVector pos = ctx.mapToViewport(new Vector3Df(1, 0, 1)).getScreenPos();

		assertTrue(snapper.computeSnaps(ctx, td, pos, null, new SnapTargets().snapToAll().allowDisable()).isEmpty());
		assertFalse(snapper.computeSnaps(ctx, td, pos, null, new SnapTargets().snapToAll()).isEmpty());
	}

	@Test
	void aGuideExtensionOverTwoFacesSnapsToWhereItCrossesEach() {
		CEGeometry upper = ToolScenes.square(null, 0, 0);
		// 12 floats are four vertices of x, y, z. Stepping from index 1 by 3 sets every y to 0.1,
		// so the second square floats 0.1 above the first.
		float[] v = new float[12];
		upper.copyVertices(v, 0);
		for (int i = 1; i < v.length; i += 3)
			v[i] = 0.1f;
		upper.updateVertices(v, 0);
		model.findLayers(CEMeshLayer.class).get(0).modify(Collections.singleton(upper), null, false);
		// The lifted square is added to both the mesh layer and the render context, so the snapper
		// can hit it.
		ctx.addObjects(Collections.singleton(upper));
		// On the guide x = 0.45 + y: its lower extension crosses the ground square at x = 0.45 and the lifted one at x = 0.55.
		snapper.getGuideLayer().addGuide(new CEGuide(new Vector3Df(1.45f, 1, 0.5f), new Vector3Df(2.45f, 2, 0.5f)));
		List<SnapFeature> features = new ArrayList<>();
		// Features for ad-hoc guides are built and installed by hand before snapping.
		snapper.createFeaturesOfAdHocGuides(features, null, ctx);
		snapper.setSnapFeatures(features);

		SnapResults r = snapNear(new Vector3Df(0.5f, 0, 0.5f), 0, 0);

		// Each crossing must appear among all results, not only the first one, within 1e-4.
		for (Vector3Df crossing : new Vector3Df[] { new Vector3Df(0.45f, 0, 0.5f), new Vector3Df(0.55f, 0.1f, 0.5f) })
			assertTrue(r.getList().stream().anyMatch(s -> s.getSnapPosition().distance(crossing) < 1e-4f), "no snap at " + crossing);
	}
}
