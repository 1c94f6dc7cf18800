/*
 * Tests how SourceChooser.LayerAttributeRow writes CGA code for an attribute source and recognises
 * that code again. It also checks the case where the row points at itself.
 */
package com.talmetra.ceui.inspectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.lang.cga.ast.FunctionInstance;
import com.esri.prt.clients.ce.IAttributeSourceRow;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

class SourceChooserTest {

	/**
	 * A dynamic proxy answering getName with "height" and getType with FLOAT, and null for every
	 * other method.
	 */
	private static final IAttributeSourceRow HEIGHT = (IAttributeSourceRow) Proxy.newProxyInstance(SourceChooserTest.class.getClassLoader(),
			new Class<?>[] { IAttributeSourceRow.class }, (p, m, a) -> m.getName().equals("getName") ? "height" : m.getName().equals("getType") ? Type.FLOAT : null);

	@Test
	void objectAttributeSourceIsWrittenAsGetterAndRecognisedAgain() {
		// With no existing function instance, the row writes an attr that reads object attribute
		// "h" through getFloatObjectAttr. Parsing that code back must match this row but not one
		// bound to "w".
		SourceChooser.LayerAttributeRow<Object> h = new SourceChooser.LayerAttributeRow<Object>(HEIGHT, "h", null);
		String code = h.getCGACode();
		assertEquals("attr height = getFloatObjectAttr(\"h\")", code);
		FunctionInstance fi = FunctionInstance.parseAll(code).get(0);
		assertTrue(h.matches(fi));
		assertFalse(new SourceChooser.LayerAttributeRow<Object>(HEIGHT, "w", null).matches(fi));
	}

	@Test
	void layerAttributeOfTheRowsOwnNameLeavesTheRuleFileUnchanged() {
		List<FunctionInstance> fis = FunctionInstance.parseAll("attr height = 10\nattr tall = 20\n");
		// When the row's source is its own attribute "height", getCGACode returns "" and nothing
		// is rewritten. Pointing at "tall" yields a plain alias.
		assertEquals("", new SourceChooser.LayerAttributeRow<FunctionInstance>(HEIGHT, "height", fis.get(0)).getCGACode());
		assertEquals("attr height = tall", new SourceChooser.LayerAttributeRow<FunctionInstance>(HEIGHT, "tall", fis.get(1)).getCGACode());
	}
}
