/*
 * Tests CESashLayout on an e4 model: a horizontal sash root holds a part weighted 100 and a nested
 * container weighted 300 whose two parts have no weight. Every part's widget is a Label in the
 * host. The layout is run in a 410×210 host with 10-pixel sashes, and then a sash is dragged and
 * the new weights are checked.
 */
package com.talmetra.ceui.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class CESashLayoutTest {

	@Test
	void nestedSashesShareSpaceByWeightAndDragMovesWeight() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite host = new Composite(shell, SWT.NONE);
			MPartSashContainer root = MBasicFactory.INSTANCE.createPartSashContainer();
			root.setHorizontal(true);
			MPart left = part(host, "100");
			MPartSashContainer nested = MBasicFactory.INSTANCE.createPartSashContainer();
			nested.setContainerData("300");
			nested.setWidget(new Rectangle(0, 0, 0, 0));
			MPart top = part(host, null);
			MPart bottom = part(host, null);
			nested.getChildren().add(top);
			nested.getChildren().add(bottom);
			root.getChildren().add(left);
			root.getChildren().add(nested);
			CESashLayout layout = new CESashLayout(host, root);
			// sashWidth is set before layout so the expected bounds below can be worked out by
			// hand.
			layout.sashWidth = 10;
			host.setLayout(layout);
			host.setBounds(0, 0, 410, 210);
			host.layout(true);

			// 410 minus one 10 sash leaves 400, split 100:300. The left part spans 0–100, and the
			// nested container starts at 110 with width 300.
			assertEquals(new Rectangle(0, 0, 100, 210), ((Label) left.getWidget()).getBounds());
			// The nested container stacks its parts: 210 minus a 10 sash leaves 200, split evenly
			// between the two unweighted parts, so bottom starts at y = 110.
			assertEquals(new Rectangle(110, 0, 300, 100), ((Label) top.getWidget()).getBounds());
			assertEquals(new Rectangle(110, 110, 300, 100), ((Label) bottom.getWidget()).getBounds());
			// One sash lies between left and nested, and the other between top and bottom.
			assertEquals(2, layout.sashes.size());

			CESashLayout.SashRect sash = layout.sashes.get(0);
			// Dragging the first sash to 200 rewrites both weights as "200", which splits the 400
			// content width equally.
			layout.dragTo(sash, 200);
			host.layout(true);
			assertEquals("200", left.getContainerData());
			assertEquals("200", nested.getContainerData());
			assertEquals(200, ((Label) left.getWidget()).getBounds().width);
		} finally {
			shell.dispose();
		}
	}

	private static MPart part(Composite host, String weight) {
		MPart part = MBasicFactory.INSTANCE.createPart();
		part.setContainerData(weight);
		part.setWidget(new Label(host, SWT.NONE));
		return part;
	}
}
