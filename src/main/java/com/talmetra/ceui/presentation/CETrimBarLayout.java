/*
 * Arranges trim bar children in rows along the bar's major axis (width when horizontal, height
 * otherwise), wrapping when space runs out. computeSize splits children into segments, with glue
 * controls binding neighbours together, shrinks minimizable contributions to make segments fit,
 * and stores the finished rows in the shared lines list. layout reuses those rows, recomputing
 * them when empty or flushed, and tileLine places each control, widening gaps up to maxSpacing and
 * giving leftover space to spacer controls.
 */
package com.talmetra.ceui.presentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.Tuple3;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimElement;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBarSeparator;
import org.eclipse.e4.ui.model.application.ui.menu.MToolControl;
import org.eclipse.e4.ui.workbench.renderers.swt.ToolBarManagerRenderer;
import org.eclipse.e4.ui.workbench.renderers.swt.TrimBarLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

public class CETrimBarLayout extends TrimBarLayout {
	
	public static final int VERTICAL_MARGIN = 2;
	
	/**
	 * One wrapped row, or a segment being built before it is merged into a row; each minimizables
	 * entry holds the contribution (left), its control (mid) and whether it is minimized (right).
	 */
	class TrimLine {
		Map<Control, Point> sizeMap = new HashMap<>();
		List<Control> ctrls = new ArrayList<Control>();
		List<Tuple3<IMinimizableContribution, Control, Boolean>> minimizables = new ArrayList<>();  
		int spacerCount = 0;
		/**
		 * Space left over after maximize; tileLine spreads it over gaps and spacers.
		 */
		int extraSpace = 0;
		/**
		 * Length along the layout axis, including one minSpacing per merged gap; minor is the
		 * largest cross size of any control.
		 */
		int major = 0;
		int minor = 0;
		int spacingCount = 0;
		final int totalMajor;
		
		public TrimLine(int major) {
			totalMajor = major;
		}
		
		public void addControl(Control ctrl) {
			IMinimizableContribution min = getMinimizableContribution(ctrl);
			// Minimizable controls start at their maximized size; minimizeNext shrinks them later
			// if needed.
			Point size = min != null ? min.getMaximizedSize() : computeSize(ctrl);
			int major = horizontal ? size.x : size.y;
			int minor = horizontal ? size.y : size.x;
			this.major += major;
			if (minor > this.minor)
				this.minor = minor;
			this.sizeMap.put(ctrl, size);
			this.ctrls.add(ctrl);
			if (min != null)
				minimizables.add(new Tuple3<IMinimizableContribution, Control, Boolean>(min, ctrl, false));
			if (isSpacer(ctrl)) {
				spacerCount++;
			}
		}
		
		public void mergeSegment(TrimLine l) {
			sizeMap.putAll(l.sizeMap);
			ctrls.addAll(l.ctrls);
			minimizables.addAll(l.minimizables);
			// A gap is counted only between two non-empty parts: 100 merged with 50 at minSpacing
			// 20 gives 170 and one spacing.
			if (major > 0 && l.major > 0) {
				major += minSpacing;
				spacingCount++;
			}
			major += l.major;
			if (l.minor > minor)
				minor = l.minor;
			spacerCount += l.spacerCount;
		}

		public int getSpaceLeft() {
			// Reserves one minSpacing for the gap a next segment would need; with totalMajor 800
			// and major 600 this gives 180.
			return totalMajor - major - (ctrls.size() > 0 ? minSpacing : 0);
		}

		public boolean isMinimizable() {
			for (Tuple3<IMinimizableContribution, Control, Boolean> tuple: minimizables) {
				if (!tuple.right) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Shrinks only the first contribution not yet minimized, in the order controls were added,
		 * and lowers major by its size difference.
		 */
		public void minimizeNext() {
			for (Tuple3<IMinimizableContribution, Control, Boolean> tuple: minimizables) {
				if (tuple.right)
					continue;
				Point max = tuple.left.getMaximizedSize();
				Point min = tuple.left.getMinimizedSize();
				int delta = horizontal ? (max.x - min.x) : (max.y - min.y);
				this.major -= delta;
				tuple.right = true;
				sizeMap.put(tuple.mid, min);
				break;
			}
		}

		/**
		 * Restores minimized contributions from last to first when their size gain fits the free
		 * space: free 50 with gains 30 then 40 (last) restores the 40, leaving 10, too little for
		 * the 30.
		 */
		public void maximize() {
			int freeSpace = totalMajor - major;
			for (int i = minimizables.size() - 1; i >= 0; i--) {
				Tuple3<IMinimizableContribution, Control, Boolean> tuple = minimizables.get(i);
				if (!tuple.right)
					continue;
				Point max = tuple.left.getMaximizedSize();
				Point min = tuple.left.getMinimizedSize();
				int delta = horizontal ? (max.x - min.x) : (max.y - min.y);
				if (delta <= freeSpace) {
					major += delta;
					tuple.right = false;
					sizeMap.put(tuple.mid, max);
					freeSpace -= delta;
				}
			}
			extraSpace = freeSpace;
		}
	}
	private List<TrimLine> lines = new ArrayList<TrimLine>();
	
	public static final String SPACER = "stretch";
	public static final String GLUE = "glue";
	
	/**
	 * The orientation of the layout. Either horizontal or vertical.
	 */
	private final boolean horizontal;
	
	/**
	 * The offset from the left edge of the trim bar.
	 */
	public int marginLeft = 10;
	
	/**
	 * The offset from the right edge of the trim bar.
	 */
	public int marginRight = 10;
	
	/**
	 * The offset from the top edge of the trim bar.
	 */
	public int marginTop = VERTICAL_MARGIN;
	
	/**
	 * The offset from the bottom edge of the trim bar.
	 */
	public int marginBottom = VERTICAL_MARGIN;
	
	/**
	 * The spacing between wrapped rows.
	 */
	public int wrapSpacing = 0;

	public int minSpacing = 20;

	public int maxSpacing = 70;
	
	/**
	 * Constructor.
	 * 
	 * @param horizontal Sets the layout orientation to horizontal when this parameter is true, vertical when it's false.
	 */
	public CETrimBarLayout(boolean horizontal) {
		super(horizontal);
		this.horizontal = horizontal;
	}
	
	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flush) {
		// Each call measures the lines afresh; layout tiles whatever lines the last call left.
		lines.clear();
		
		// Shows or hides renderer-managed toolbars by item count before any child is measured.
		Object mElement = composite.getData("modelElement");
		if (mElement instanceof MTrimBar)
			((MTrimBar)mElement).getChildren().forEach(this::hideManagedTB);
		
		// Room left on the major axis after both margins; every TrimLine of this pass gets this
		// limit.
		int major = horizontal ? wHint - (marginLeft + marginRight) : hHint - (marginTop + marginBottom);
		int minor = 0;
		
		TrimLine l = new TrimLine(major);
		Control[] controls = composite.getChildren();
		for (int i = 0; i < controls.length; i++) {
			int freeSpace = l.getSpaceLeft();
			Control ctrl = controls[i];
			Object modelElement = ctrl.getData("modelElement");
			if (modelElement instanceof MToolBar) {  // skip tool bars that contain only separators
				boolean allSeparators = ((MToolBar)modelElement).getChildren().stream().allMatch(MToolBarSeparator.class::isInstance);
				if (allSeparators)
					continue;
			}
			TrimLine line = new TrimLine(major);
			// Add control to the segment.
			line.addControl(ctrl);
			
			// Controls joined by a "glue" control stay together in one segment.
			while (i < controls.length - 2 && isGlue(controls[i + 1])) {
				// A glue control at i+1 pulls itself and the control after it into the segment, so
				// A, glue, B, glue, C form one segment; a glue control that is the last child is
				// not pulled in.
				line.addControl(controls[i + 1]);
				line.addControl(controls[i + 2]);
				i = i + 2;
			}
			
			// Minimize contributions in current line to make space.
			while (line.major > freeSpace && l.isMinimizable()) {
				l.minimizeNext();
				freeSpace = l.getSpaceLeft();
			}
			// Minimize segment to fit in next line.
			while (line.major > freeSpace && line.isMinimizable()) {
				line.minimizeNext();
			}
			// A fitting segment joins the current row; otherwise the row is closed with its
			// minimized contributions restored where space allows, and the segment, also restored,
			// starts the next row.
			if (line.major <= freeSpace) {
				l.mergeSegment(line);
			}
			else {
				l.maximize();
				lines.add(l);
				minor += l.minor;
				line.maximize();
				l = line; 
			}
		}
		if (l.ctrls.size() > 0) {
			l.maximize();
			lines.add(l);
			minor += l.minor;
		}
		// Cross size sums the row heights, both margins and wrapSpacing between rows: horizontal
		// rows of 24 and 26 with margins 2 and 2 and wrapSpacing 0 give 54.
		minor += horizontal ? marginTop + marginBottom + (lines.size() - 1) * wrapSpacing : marginLeft + marginRight + (lines.size() - 1) * wrapSpacing;
		
		return horizontal ? new Point(wHint, minor) : new Point(minor, hHint);
	}
	
	/**
	 * The status line is given a fixed 375 by 26 size whatever it reports.
	 */
	private Point computeSize(Control c) {
		Point p = c.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		if (isStatusLine(c)) {
			p.x = 375;
			p.y = 26;
		}
		return p;
	}
	
	private boolean hideManagedTB(MTrimElement element) {
		// Applies only to renderer-managed toolbars whose widget is a composite holding one
		// ToolBar; visibility then follows whether that ToolBar has items.
		if (element instanceof MToolBar && element.getRenderer() instanceof ToolBarManagerRenderer) {
			if (!(element.getWidget() instanceof Composite))
				return false;
			Control[] children = ((Composite) element.getWidget()).getChildren();
			if (children.length == 1 && children[0] instanceof ToolBar) {
				boolean hasItems = ((ToolBar) children[0]).getItemCount() > 0;
				// Elements tagged "LockVisibility" keep their visibility.
				if (!element.getTags().contains("LockVisibility"))
					element.setVisible(hasItems);
				return !hasItems;
			}
		}
		return false;
	}

	@Override
	protected void layout(Composite composite, boolean flush) {
		// Flush discards the rows so they are measured again for the current bounds.
		if (flush)
			lines.clear();

		Rectangle rect = composite.getBounds();
		// Children are placed relative to the composite, so its own position is replaced by the
		// margins.
		rect.x = marginLeft;
		rect.y = marginTop;
		rect.width -= marginLeft + marginRight;
		rect.height -= marginTop + marginBottom;
		if (lines.isEmpty()) {
			if (horizontal)
				computeSize(composite, rect.width, SWT.DEFAULT, true);
			else
				computeSize(composite, SWT.DEFAULT, rect.height, true);
		}
		if (lines.isEmpty())
			return;
		
		for (TrimLine line: lines) {
			tileLine(line, rect);
			if (horizontal)
				rect.y = rect.y + line.minor + wrapSpacing;
			else
				rect.x = rect.x + line.minor + wrapSpacing;
		}
	}
	
	private void tileLine(TrimLine line, Rectangle rect) {
		int x = rect.x;
		int y = rect.y;
		// Each gap gets minSpacing plus an even share of the extra space, capped at maxSpacing,
		// and Math.max avoids dividing by zero with no gaps; extra 120 over 2 gaps at 20 and 70
		// gives 70, leaving 120 - 2*50 = 20 for spacers.
		int space = Math.min(maxSpacing, minSpacing + line.extraSpace / Math.max(1, line.spacingCount));
		int spaceToDistribute  = Math.max(0, line.extraSpace - line.spacingCount * (space - minSpacing));
		int spacerCount = line.spacerCount;
		
		// Apply the minimized state of the minimizable contributions.
		for (Tuple3<IMinimizableContribution, Control, Boolean> tuple: line.minimizables)
			tuple.left.setMinimized(tuple.right);

		for (Control child: line.ctrls) {
			if (child.isDisposed())
				continue;
			Point size = line.sizeMap.get(child);
			int major = size.x;
			int minor = size.y;
			boolean collapsed = major == 0 && minor == 0;
			// Spacers split spaceToDistribute with the remainder going to later ones: 20 over
			// three spacers gives 6, 7 and 7.
			if (isSpacer(child)) {
				int nb = spaceToDistribute / spacerCount;
				if (horizontal) {
					major += nb;
					child.setBounds(x, y, major, line.minor - 4);
				}
				else {
					minor += nb;
					child.setBounds(x, y, line.minor, minor); 
				}
				collapsed = false;
				spaceToDistribute -= nb;
				spacerCount--;
			}

			// Horizontal: controls are centred in the row height and each visible non-spacer
			// control is followed by a gap of space; zero-sized controls get empty bounds and no
			// gap.
			if (horizontal) {
				int yoff = (line.minor - minor) / 2;
				if (!isSpacer(child)) {
					if (!collapsed) {
						child.setBounds(x, y + yoff, major, minor);
						x = x + space;
					}
					else
						child.setBounds(x, y, 0, 0);
				}
				x = x + major;
			}
			else {
				// Vertical: controls are centred across the column and stacked with no gap between
				// them.
				int xoff = (line.minor - major) / 2;
				child.setBounds(x + xoff, y, major, minor);
				y = y + minor;
			}
		}
	}

	/**
	 * A control is a spacer when its model element carries the SPACER tag; isGlue checks the GLUE
	 * tag the same way.
	 */
	private boolean isSpacer(Control child) {
		MUIElement modelElement = (MUIElement) child.getData("modelElement");
		if (modelElement != null && modelElement.getTags().contains(SPACER))
			return true;
		return false;
	}
	
	private boolean isGlue(Control child) {
		MUIElement modelElement = (MUIElement) child.getData("modelElement");
		if (modelElement != null && modelElement.getTags().contains(GLUE))
			return true;
		return false;
	}
	
	private boolean isStatusLine(Control child) {
		MUIElement modelElement = (MUIElement) child.getData("modelElement");
		if (modelElement != null && modelElement.getElementId() != null && modelElement.getElementId().equals("org.eclipse.ui.StatusLine"))
			return true;
		return false;
	}
	
	/**
	 * Only a tool control whose object implements IMinimizableContribution can be minimized; any
	 * other control yields null.
	 */
	private IMinimizableContribution getMinimizableContribution(Control child) {
		MUIElement modelElement = (MUIElement) child.getData("modelElement");
		if (modelElement instanceof MToolControl) {
			Object obj = ((MToolControl) modelElement).getObject();
			if (obj instanceof IMinimizableContribution) {
				return (IMinimizableContribution)obj;
			}
		}
		return null;
	}
}
