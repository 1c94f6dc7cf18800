/*
 * Lets the user select scene objects by drawing a freehand lasso. begin starts a closed line at
 * the press point on the view plane, drag appends one point per event, and end turns the line into
 * a screen polygon and selects either by area or by a single click. The line lives under the ui
 * node built by setupUi; attachUi and detachUi hook that node into the dispatcher's render tree,
 * so setupUi must run before begin, drag or end use line.
 */
package com.talmetra.ceui.tools;

import com.esri.prt.clients.ce.CEClient;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Collection;

import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DIntersectionFilter;
import org.corebounce.lib3d2.IC3DObjectSetProvider;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.leaf.C3DLine;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.SelectionTool;
import org.corebounce.math.Vector2Df;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.UIRectangle;
import org.corebounce.ui.hid.UIVector;

public class CELassoSelectionTool extends CESelectionTool {
	
	/**
	 * Created by setupUi and set to null by resetUi, so it is only usable between those two calls.
	 */
	private C3DLine line = null;
	
	@Override
	public boolean move(final UIVector in) {
		setSelectionCursor();
		return true;
	}

	@Override
	public boolean begin(final UIVector in) {
		// Any previous stroke is discarded, so every press starts a fresh lasso whose first point
		// is the press position.
		updateClickCount();

		hasBeenDragged = false;
		line.clear();
		line.add(c3dctx.mapToViewplane(in));
		line.setColor(c3dctx.wireframeSelColor);

		attachUi();
		redrawScene(td);

		return true;
	}

	@Override
	public void drag(final UIVector in) {
		setSelectionCursor();
		hasBeenDragged = true;
		line.add(c3dctx.mapToViewplane(in));
		redrawScene(td);
	}
	
	@Override
	protected void attachUi() {
		// Detaching first keeps the same ui node from being added twice to a render root.
		detachUi();
		uiRoot = td.getUIRoot();
		ui.enableRendering(true);
		uiRoot.addRenderNode(ui);
		ui.setContext(c3dctx);
	}

	@Override
	protected void detachUi() {
		// Makes detachUi harmless when nothing is attached, as end does unconditionally.
		if (uiRoot == null) {
			return;
		}

		ui.setContext(null);
		uiRoot.removeRenderNode(ui);
		ui.enableRendering(false);
		uiRoot = null;
	}

	@Override
	protected void resetUi() {
		super.resetUi();
		line = null;
	}

	/**
	 * Sets up the ui
	 */
	@Override
	protected void setupUi() {
		resetUi();

		ui = new C3DContextTied("selectionPolyline");

		final C3DLineStyle style = new C3DLineStyle(2.0f, C3DLineStyle.WidthMode.ABSOLUTE);
		
		line = new C3DLine(true);

		style.add(line);
		ui.add(style);

		uiRoot = null;
	}

	@Override
	public void end(final UIVector in) {
		detachUi();
		if (shouldIgnoreSelection()) {
			line.clear();
			setSelectionCursor();
			redrawScene(td);

			refresh();
			return;
		}
		
		final Polygon poly = new Polygon();
		for (int i = 0; i < line.size(); i++) {
			// Each stored view-plane point is mapped back to screen space under the current view
			// and rounded to whole pixels, because java.awt.Polygon holds ints.
			final Vector2Df p = c3dctx.mapToViewport(line.getVec(i)).getScreenPos().getGL();
			poly.addPoint(Math.round(p.x()), Math.round(p.y()));
		}
		final Rectangle rect = poly.getBounds();
		final Vector2Df minsize = AbstractToolDispatcher.PICKING_RECT_SIZE.getGL();
		final boolean w = rect.width >= minsize.x();
		final boolean h = rect.height >= minsize.y();
		// Area selection needs the lasso bounds to reach the picking size in both directions; a
		// thin stroke that is wide but only 1 pixel tall falls through to the click branch.
		if (w && h) {
			final C3DObjectSet set = ((IC3DObjectSetProvider) getATD().getModel()).getC3DObjectSet();
			final C3DIntersectionRaster filter = new C3DIntersectionRaster(c3dctx, poly);
			final IC3DIntersectableObject.IntersectionMode mode = IC3DIntersectableObject.IntersectionMode.CONTAINS_COMPONENTS;
			// Both the model's object set and the context add their hits into the same collection,
			// limited to currently visible objects and to components contained in the polygon.
			final Collection result = set.getIntersection(filter, mode, new IC3DIntersectionFilter.DefaultIntersectionFilter(c3dctx.getVisibleObjects()));
			c3dctx.getIntersection(filter, mode, null, result);
			CEClient._clearRasterCache();
			getATD().setModelSelection(result, getSelectionMode());
		}
		else {
			// The box used for the click is the lasso bounds joined with a picking-size box
			// starting at the bounds centre minus PICKING_RECT_SIZE2. For example, bounds at
			// (100,50) of size 4x2 give the centre (102,51).
			final UIRectangle twrect = new UIRectangle(UIVector.fromGL(rect.x, rect.y), UIVector.fromGL(rect.width, rect.height));
			// tiny rect around the center of the bounds
			final UIRectangle rect2 = new UIRectangle(twrect.getSize().mul(0.5f).add(twrect.getPos()).sub(AbstractToolDispatcher.PICKING_RECT_SIZE2),
					AbstractToolDispatcher.PICKING_RECT_SIZE);
			final UIRectangle rect3 = twrect.add(rect2);
			// the rectangle is too tiny to grab anything -> must wrap with
			// another rect

			performClickAction(rect3);
		}
		// Runs after both branches so no stroke stays on screen once the gesture ends.
		line.clear();
		setSelectionCursor();
		redrawScene(td);

		refresh();
	}


	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public boolean allowPersistent(final ITool tool) {
		return !(tool instanceof SelectionTool);
	}

}
