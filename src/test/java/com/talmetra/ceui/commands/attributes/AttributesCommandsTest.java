/*
 * Tests the handlers that copy and paste rule or object attributes and add an object attribute,
 * run the way the workbench runs them. context shows a selection in an Inspector and builds an
 * EvaluationContext from the inspector source provider's state plus the active shell, and event
 * wraps that context. setUp registers a rule file with height (default 10), name (default "a") and
 * the start rule Lot. It then opens a scene of two shapes and keeps each shape's first derivable.
 * Each test gets a new shell and inspector, which tearDown disposes before clearing the current
 * model.
 */
package com.talmetra.ceui.commands.attributes;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.ceui.commands.TestScenes;
import com.talmetra.cga.CERuleFile;

import java.util.Collections;
import java.util.List;

import org.corebounce.inspectors.Inspector;
import org.corebounce.inspectors.InspectorSourceProvider;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AttributesCommandsTest {
	CEModel model;
	IDerivable a, b;
	Shell shell;
	Inspector inspector;

	@BeforeEach
	void setUp() throws Exception {
		// Registering the file lets the later setRuleBase("/p/rules/x.cga") calls resolve; setUp
		// gives neither derivable a rule.
		CERuleFile.get(TestScenes.file("/p/rules/x.cga", "attr height = 10\nattr name = \"a\"\n@StartRule\nLot --> X"));
		model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"), TestScenes.shape("a", 0), TestScenes.shape("b", 20));
		List<ICELayerObject> shapes = model.getLayers().get(0).getLayerObjects();
		a = ((IDerivableSource) shapes.get(0)).getDerivables(false)[0];
		b = ((IDerivableSource) shapes.get(1)).getDerivables(false)[0];
		shell = new Shell();
		inspector = new Inspector(shell, SWT.NONE, null, null);
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	/** The variables the workbench hands a handler once the inspector shows the selection (an object or a list). */
	EvaluationContext context(Object selected) {
		// A list becomes a multiple selection; any other object is selected alone.
		inspector.selectionChanged("test", selected instanceof List ? new StructuredSelection((List<?>) selected) : new StructuredSelection(selected));
		// The default variable is a plain object, since the handlers read the named variables
		// added below.
		EvaluationContext context = new EvaluationContext(null, new Object());
		new InspectorSourceProvider().getCurrentState().forEach(context::addVariable);
		// The shell is added for handlers that open a dialog.
		context.addVariable(ISources.ACTIVE_SHELL_NAME, shell);
		return context;
	}

	static ExecutionEvent event(EvaluationContext context) {
		// The event has no command and no trigger, only the application context the handlers read.
		return new ExecutionEvent(null, Collections.emptyMap(), null, context);
	}

	static IAttributeSourceRow row(IDerivable d, String name) {
		// Finds a rule attribute by name in attribute list 0; returns null if the derivable has no
		// such row.
		for (Object r : d.getAttributeList(0).get())
			if (((IAttributeSourceRow) r).getName().equals(name)) return (IAttributeSourceRow) r;
		return null;
	}

	@Test
	void copyThenPasteRuleAttributes() throws Exception {
		a.setRuleBase("/p/rules/x.cga");
		a.setStartRule("Lot");
		// Sets a's height to 25 as a user value, away from the rule's default of 10.
		row(a, "height").setSourceAndValue(a, CEObjectAttributeMap.USER_UUID, 25.0);

		// the shapes as selected in the scene tree: the commands act on their derivables
		List<ICELayerObject> shapes = model.getLayers().get(0).getLayerObjects();
		EvaluationContext source = context(shapes.get(0));
		CopyRuleAttributesHandler copy = new CopyRuleAttributesHandler();
		copy.setEnabled(source);
		assertTrue(copy.isEnabled());
		copy.execute(event(source));
		// Pasting onto the second shape brings the rule file, the start rule, the user height 25
		// and the default name "a".
		new PasteRuleAttributesHandler().execute(event(context(shapes.get(1))));

		assertEquals("/p/rules/x.cga", b.getRuleBase());
		assertEquals("Lot", b.getStartRule());
		assertEquals(25.0, row(b, "height").getValue(b));
		assertEquals("a", row(b, "name").getValue(b));
	}

	@Test
	void aPastedObjectValueEqualToTheRuleDefaultComesFromTheRuleWhereTheTargetLacksTheObjectAttribute() throws Exception {
		a.setRuleBase("/p/rules/x.cga");
		a.setStartRule("Lot");
		List<ICELayerObject> shapes = model.getLayers().get(0).getLayerObjects();
		// a's height is connected to its shape's object attribute, which holds the rule's default 10
		model.getAttributeMap().put(shapes.get(0), "height", 10.0);
		// Switches a's height to the object-attribute source, so its value comes from the shape's
		// attribute, 10.
		row(a, "height").setSourceAndValue(a, CEObjectAttributeMap.OBJECT_UUID, null);

		new CopyRuleAttributesHandler().execute(event(context(shapes.get(0))));
		new PasteRuleAttributesHandler().execute(event(context(shapes.get(1))));

		// The copied 10 equals the rule default, and b's shape has no height attribute. So b's
		// height stays sourced from the rule, and no object attribute is made.
		assertEquals(CEObjectAttributeMap.RULE_UUID, CEModelUtilities.getAttributeSource(b, "height", model.getAttributeMap()));
		assertNull(model.getAttributeMap().get(b, "height"));
	}

	@Test
	void ruleAttributesOfAShapeSelectedWithANodeOfItsShapeTree() throws Exception {
		a.setRuleBase("/p/rules/x.cga");
		a.setStartRule("Lot");
		// the shape and the root of its generation's shape tree, as selected with the Model Hierarchy view
		EvaluationContext context = context(List.of(model.getLayers().get(0).getLayerObjects().get(0),
				new DerivationContext(a, 1).getShapeTreeRoot()));
		// A shape together with a shape-tree node still enables both the copy and the paste.
		CopyRuleAttributesHandler copy = new CopyRuleAttributesHandler();
		copy.setEnabled(context);
		assertTrue(copy.isEnabled());
		copy.execute(event(context));
		PasteRuleAttributesHandler paste = new PasteRuleAttributesHandler();
		paste.setEnabled(context);
		assertTrue(paste.isEnabled());
	}

	@Test
	void copyIsOffWithoutRuleAttributes() {
		CopyRuleAttributesHandler copy = new CopyRuleAttributesHandler();
		// b has no rule assigned, so there are no rule attributes to copy.
		copy.setEnabled(context(b));
		assertFalse(copy.isEnabled());
	}

	@Test
	void copyThenPasteObjectAttributesOfShapes() throws Exception {
		List<ICELayerObject> shapes = model.getLayers().get(0).getLayerObjects();
		// Gives the first shape an object attribute width of 3.0 to copy.
		model.getAttributeMap().put(shapes.get(0), "width", 3.0);
		EvaluationContext source = context(shapes.get(0));
		CopyObjectAttributesHandler copy = new CopyObjectAttributesHandler();
		copy.setEnabled(source);
		assertTrue(copy.isEnabled());
		copy.execute(event(source));
		EvaluationContext target = context(shapes.get(1));
		PasteObjectAttributesHandler paste = new PasteObjectAttributesHandler();
		paste.setEnabled(target);
		assertTrue(paste.isEnabled());
		paste.execute(event(target));
		// The paste writes width onto the second shape as the same 3.0.
		assertEquals(3.0, model.getAttributeMap().get(shapes.get(1), "width"));
	}

	@Test
	void addObjectAttributeToTheInspectedShape() throws Exception {
		ICELayerObject shape = model.getLayers().get(0).getLayerObjects().get(0);
		// Types "width" and "3" into the dialog's two fields and presses OK; the value is stored
		// as the number 3.0.
		TestScenes.answer(org.eclipse.jface.dialogs.IDialogConstants.OK_ID, "width", "3");
		new AddObjectAttributeHandler().execute(event(context(shape)));
		assertEquals(3.0, model.getAttributeMap().get(shape, "width"));
	}
}
