/*
 * Tests CETrimBarLayout on a bar of fixed 100×20 children. One child carries, under the
 * "modelElement" data key, an MToolControl whose object is a minimizable contribution. The checks
 * are that the contribution is minimized when the width runs short and maximized again when there
 * is room, and that repeated size queries without flush still lay the children out on one line.
 */
package com.talmetra.ceui.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class CETrimBarLayoutTest {

	/** A contribution 300 wide, 50 when minimized. */
	static class Contribution implements IMinimizableContribution {
		/**
		 * Set by the layout; read back by the assertions.
		 */
		boolean minimized;
		public void setMinimized(boolean minimized) { this.minimized = minimized; }
		public boolean isMinimized() { return minimized; }
		public Point getMinimizedSize() { return new Point(50, 20); }
		public Point getMaximizedSize() { return new Point(300, 20); }
	}

	/**
	 * Reports 100×20 for any hint, so the layout arithmetic is fixed.
	 */
	static class Fixed extends Composite {
		Fixed(Composite parent) { super(parent, SWT.NONE); }
		@Override
		public Point computeSize(int wHint, int hHint, boolean changed) { return new Point(100, 20); }
	}

	@Test
	void minimizesContributionWhenSpaceRunsOutAndKeepsItMaximizedOtherwise() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite bar = new Composite(shell, SWT.NONE);
			Contribution contribution = new Contribution();
			MToolControl control = MMenuFactory.INSTANCE.createToolControl();
			control.setObject(contribution);
			new Fixed(bar).setData("modelElement", control);
			Fixed label = new Fixed(bar);
			CETrimBarLayout layout = new CETrimBarLayout(true);
			bar.setLayout(layout);

			// 380 free: 300 + 20 gap + 100 does not fit, so the contribution shrinks to 50
			bar.setBounds(0, 0, 400, 24);
			// The bar reports the hinted width and a height of 24. Centering 20-high children in
			// 24 leaves 2 above, hence y = 2.
			assertEquals(new Point(400, 24), bar.computeSize(400, SWT.DEFAULT, true));
			bar.layout(true);
			assertTrue(contribution.isMinimized());
			assertEquals(2, label.getBounds().y);

			// At 600 wide the full 300 + 20 + 100 fits, so the contribution must be maximized
			// again even though layout runs without flush.
			bar.setBounds(0, 0, 600, 24);
			bar.computeSize(600, SWT.DEFAULT, true);
			bar.layout(false);
			assertFalse(contribution.isMinimized());
		} finally {
			shell.dispose();
		}
	}

	@Test
	void sizesComputedAgainWithoutFlushTileOneLine() {
		Shell shell = new Shell(Display.getDefault());
		try {
			Composite bar = new Composite(shell, SWT.NONE);
			new Fixed(bar);
			Fixed second = new Fixed(bar);
			bar.setLayout(new CETrimBarLayout(true));
			bar.setBounds(0, 0, 400, 24);

			// SWT asks for the size more than once without flush; the layout then tiles the lines
			bar.computeSize(400, SWT.DEFAULT, false);
			assertEquals(new Point(400, 24), bar.computeSize(400, SWT.DEFAULT, false));
			bar.layout(false);
			// The second child lands at x = 180 on the same line, not below the first one, and is
			// centered at y = 2.
			assertEquals(new Point(180, 2), second.getLocation());
		} finally {
			shell.dispose();
		}
	}
}
