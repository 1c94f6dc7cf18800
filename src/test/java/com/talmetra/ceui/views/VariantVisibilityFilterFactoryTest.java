/*
 * Opens a scene that has two variants, A and B, and a street layer with two nodes 20 units apart
 * along x joined by one segment. It then asks a filter from the factory whether each layer object
 * shows in each variant. The layer's variant mask is changed afterwards, and the same filter is
 * asked again. The current model is cleared after each test.
 */
package com.talmetra.ceui.views;

import static org.junit.jupiter.api.Assertions.*;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.ceui.commands.TestScenes;

import org.corebounce.lib3d2.IC3DObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The viewport's scenario filter on the nodes and segments of a street layer. */
class VariantVisibilityFilterFactoryTest {
	@AfterEach
	void tearDown() {
		// Clears the shared provider's current model so this scene is not current in the next
		// test.
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	@Test
	void aStreetLayersNodesAndSegmentsShowInTheScenariosOfTheirLayer() throws Exception {
		CEModel model = TestScenes.open(TestScenes.variant("A", "A"), TestScenes.variant("B", "B"),
				"layer com.talmetra.cestreet.CEStreetLayer 33333333-3333-3333-3333-333333333333 Streets true false false - 3",
				"node bbbbbbbb-0000-0000-0000-000000000001 0,0,0", "node bbbbbbbb-0000-0000-0000-000000000002 20,0,0",
				"segment cccccccc-0000-0000-0000-000000000001 bbbbbbbb-0000-0000-0000-000000000001 bbbbbbbb-0000-0000-0000-000000000002 STRAIGHT STRAIGHT");
		CELayer streets = model.getLayers().get(0);
		CEVariant a = model.getVariants().get(0), b = model.getVariants().get(1);
		// The filter is built once, before the mask change below, so its later answers come from
		// the layer's state at the time of each call.
		IVariantVisibilityFilter filter = new VariantVisibilityFilterFactory().createFilter(model);
		// Three objects: the two nodes and the segment.
		assertEquals(3, streets.getLayerObjects().size());
		for (Object o : streets.getLayerObjects()) {
			// Every object shows in A and is hidden in B.
			assertTrue(filter.isVisible((IC3DObject) o, a), o + " in its scenario");
			assertFalse(filter.isVisible((IC3DObject) o, b), o + " in another scenario");
		}

		streets.setVariant(b.getMask()); // a default layer left out of B
		// After the change, A still shows the objects and B still hides them, and the default
		// variant shows them too.
		for (Object o : streets.getLayerObjects()) {
			assertTrue(filter.isVisible((IC3DObject) o, a));
			assertTrue(filter.isVisible((IC3DObject) o, CEVariants.DEFAULT_VARIANT));
			assertFalse(filter.isVisible((IC3DObject) o, b));
		}
	}
}
