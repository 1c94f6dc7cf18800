package com.talmetra.ceui.commands.attributes;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.prt.clients.ce.IAttributeSourceRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.ceui.commands.TestScenes;
import com.talmetra.cga.CERuleFile;

import java.util.Collections;
import java.util.List;

import org.corebounce.inspectors.InspectorInput;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISources;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AttributesCommandsTest {
	CEModel model;
	IDerivable a, b;
	Shell shell;

	@BeforeEach
	void setUp() throws Exception {
		CERuleFile.get(TestScenes.file("/p/rules/x.cga", "attr height = 10\nattr name = \"a\"\n@StartRule\nLot --> X"));
		model = TestScenes.open(TestScenes.layer("com.talmetra.ceshape.CEMeshLayer", "Lots"), TestScenes.shape("a", 0), TestScenes.shape("b", 20));
		List<ICELayerObject> shapes = model.getLayers().get(0).getLayerObjects();
		a = ((IDerivableSource) shapes.get(0)).getDerivables(false)[0];
		b = ((IDerivableSource) shapes.get(1)).getDerivables(false)[0];
		shell = new Shell();
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
		CEModelProvider.getDefault().setCurrentModel(null);
	}

	EvaluationContext context(IDerivable object) {
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable("org.corebounce.inspectors.input", new InspectorInput<IDerivable>(IDerivable.class, List.of(object), object));
		context.addVariable(ISources.ACTIVE_SHELL_NAME, shell);
		return context;
	}

	static IAttributeSourceRow row(IDerivable d, String name) {
		for (Object r : d.getAttributeList(0).get())
			if (((IAttributeSourceRow) r).getName().equals(name)) return (IAttributeSourceRow) r;
		return null;
	}

	@Test
	void copyThenPasteRuleAttributes() throws Exception {
		a.setRuleBase("/p/rules/x.cga");
		a.setStartRule("Lot");
		row(a, "height").setSourceAndValue(a, CEObjectAttributeMap.USER_UUID, 25.0);

		CopyRuleAttributesHandler copy = new CopyRuleAttributesHandler();
		copy.setEnabled(context(a));
		assertTrue(copy.isEnabled());
		copy.execute(new ExecutionEvent(null, Collections.emptyMap(), null, context(a)));
		new PasteRuleAttributesHandler().execute(new ExecutionEvent(null, Collections.emptyMap(), null, context(b)));

		assertEquals("/p/rules/x.cga", b.getRuleBase());
		assertEquals("Lot", b.getStartRule());
		assertEquals(25.0, row(b, "height").getValue(b));
		assertEquals("a", row(b, "name").getValue(b));
	}

	@Test
	void copyIsOffWithoutRuleAttributes() {
		CopyRuleAttributesHandler copy = new CopyRuleAttributesHandler();
		copy.setEnabled(context(b));
		assertFalse(copy.isEnabled());
	}

	@Test
	void addObjectAttributeToTheInspectedShape() throws Exception {
		org.corebounce.inspectors.Inspector inspector = new org.corebounce.inspectors.Inspector(shell, org.eclipse.swt.SWT.NONE, null, null);
		inspector.selectionChanged("test", new org.eclipse.jface.viewers.StructuredSelection(model.getLayers().get(0).getLayerObjects().get(0)));
		EvaluationContext context = new EvaluationContext(null, new Object());
		context.addVariable("org.corebounce.inspectors.adapters", inspector.getAdapters());
		TestScenes.answer(org.eclipse.jface.dialogs.IDialogConstants.OK_ID, "width", "3");
		new AddObjectAttributeHandler().execute(new ExecutionEvent(null, Collections.emptyMap(), null, context));
		assertEquals(3.0, model.getAttributeMap().get(a, "width"));
	}
}
