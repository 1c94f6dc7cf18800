/*
 * Checks the selection commands on one mesh layer holding three shapes, whose derivables a, b and
 * c get rule files and start rules chosen so that each command picks a different subset. Each test
 * goes through select, which sets the scene selection, runs the command with no event and reads
 * back the selected objects. tearDown clears the provider's current model between tests.
 */
package com.talmetra.ceui.commands.selection;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.ceui.commands.TestScenes;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SelectionCommandsTest {
	CEModel model;
	List<ICELayerObject> shapes;
	IDerivable a, b, c;

	@BeforeEach
	void setUp() throws Exception {
		model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"), TestScenes.shape("a", 0),
				TestScenes.shape("b", 20), TestScenes.shape("c", 40));
		shapes = model.getLayers().get(0).getLayerObjects();
		a = derivable(0);
		b = derivable(1);
		c = derivable(2);
		// a and c share rules/x.cga while b uses rules/y.cga, so the rule-file command started
		// from a must give shapes 0 and 2.
		a.setRuleBase("rules/x.cga");
		c.setRuleBase("rules/x.cga");
		b.setRuleBase("rules/y.cga");
		// a and b share the start rule Lot and c has Street, so the start-rule command started
		// from a gives shapes 0 and 1.
		a.setStartRule("Lot");
		b.setStartRule("Lot");
		c.setStartRule("Street");
	}

	@AfterEach
	void tearDown() {
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	IDerivable derivable(int i) {
		return ((IDerivableSource) shapes.get(i)).getDerivables(false)[0];
	}

	Set<Object> select(Object object, com.talmetra.ceui.commands.CEAbstractCommand command) throws Exception {
		// A null object becomes the empty selection, which emptySelectionSelectsNothing relies on.
		model.getSelectionProvider().setSelection(object == null ? StructuredSelection.EMPTY : new StructuredSelection(object));
		command.execute(null);
		return model.getSelectionProvider().getSelectedObjectsSet();
	}

	@Test
	void deselectAll() throws Exception {
		assertTrue(select(shapes.get(0), new DeselectAllCommand()).isEmpty());
	}

	/** A shape selected in the scene tree gives the commands its derivable; the derivables they select are shown as their shapes. */
	@Test
	void selectByRuleFileAndStartRule() throws Exception {
		assertEquals(Set.of(shapes.get(0), shapes.get(2)), select(shapes.get(0), new SelectObjectsWithSameRuleFileCommand()));
		assertEquals(Set.of(shapes.get(0), shapes.get(1)), select(shapes.get(0), new SelectObjectsWithSameStartRuleCommand()));
	}

	@Test
	void selectByTypeAndGroup() throws Exception {
		assertEquals(Set.copyOf(shapes), select(shapes.get(1), new SelectObjectsOfSameTypeCommand()));
		// Selecting derivable b instead of its shape still yields that shape, here alone in its
		// group.
		assertEquals(Set.of(shapes.get(1)), select(b, new SelectObjectsOfSameGroupCommand()));
	}

	@Test
	void invert() throws Exception {
		// Inverting a selection of shape 1 out of three shapes leaves shapes 0 and 2.
		assertEquals(Set.of(shapes.get(0), shapes.get(2)), select(shapes.get(1), new InvertCommand()));
	}

	@Test
	void emptySelectionSelectsNothing() throws Exception {
		assertTrue(select(null, new SelectObjectsOfSameTypeCommand()).isEmpty());
	}

	@Test
	void selectLayerAndLayerGroupObjects() throws Exception {
		Set<Object> all = Set.copyOf(shapes);
		// Both the derivable b and the shape it belongs to lead to every shape of the layer being
		// selected.
		assertEquals(all, select(b, new SelectLayerObjectsCommand()));
		assertEquals(all, select(shapes.get(1), new SelectLayerGroupObjectsCommand()));
	}
}
