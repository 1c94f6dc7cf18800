/*
 * Lets the user select scene objects by dragging a rectangle, and highlights the object under the
 * cursor on hover. begin fixes the anchor corner, stores it both in screen and view-plane form
 * through ViewportMapper, and builds the rectangle's quads. drag re-projects the anchor, redraws
 * the outline and fill toward the cursor, and shows them only once the drag reaches the picking
 * size. end widens the final rectangle to at least the picking size. It then runs a frustum pick,
 * whose mode depends on drag direction, or falls back to a click pick.
 */
package com.talmetra.ceui.tools;

import java.util.Collection;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DIntersectionFilter;
import org.corebounce.lib3d2.IC3DObjectSetProvider;
import org.corebounce.lib3d2.attrib.C3DDepthMode;
import org.corebounce.lib3d2.attrib.C3DLineStyle;
import org.corebounce.lib3d2.leaf.C3DQuad;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;
import org.corebounce.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIRectangle;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.swt.graphics.Point;

public class CERectangleSelectionTool extends CESelectionTool {

	private ViewportMapper mapper;
	/**
	 * The anchor corner plus a size. After begin and drag the size stays zero, and only end grows
	 * it to cover the release point.
	 */
	private UIRectangle rect = new UIRectangle(UIVector.ZERO, UIVector.ZERO);
	private C3DQuad quadFrame;
	private C3DQuad quadSolid;
	protected C3DLineStyle lineStyle;

	@Override
	public boolean move(final UIVector in) {
		setSelectionCursor();
		handleHoverSelection(c3dctx, getATD(), in);
		return true;
	}

	@Override
	public boolean begin(final UIVector in) {
		updateClickCount();

		hasBeenDragged = false;

		mapper = new ViewportMapper(c3dctx, in);
		rect = new UIRectangle(in, UIVector.ZERO);
		updateQuad(in);
		attachUi();
		redrawScene(td);

		return true;
	}

	@Override
	public void drag(final UIVector in) {
		if(!enableSelectionToolDrag) {
			return;
		}
		setSelectionCursor();

		// The anchor is re-projected from its view-plane position, so the rectangle's fixed corner
		// follows the scene if the view changed during the drag.
		mapper.update(c3dctx, in);
		rect = new UIRectangle(mapper.getViewportPos(), rect.getSize());

		updateQuad(in);

		final Point d = in.sub(rect.getPos()).getSWT();
		final Point ms = AbstractToolDispatcher.PICKING_RECT_SIZE.getSWT();

		// The rectangle stays hidden until the cursor has moved at least the picking size along
		// either axis away from the anchor.
		final boolean w = java.lang.Math.abs(d.x) < ms.x ? false : true;
		final boolean h = java.lang.Math.abs(d.y) < ms.y ? false : true;

		ui.enableRendering(w || h);
		hasBeenDragged = true;

		redrawScene(td);
	}

	private void updateQuad(final UIVector in) {
		assert ui != null;

		// The dispatcher picks the intersection mode from the cursor and anchor positions. Any
		// mode other than INTERSECTS_OBJECT draws a solid outline in the second selection colour,
		// and INTERSECTS_OBJECT draws a dashed outline.
		final boolean inside = td.getIntersectionMode(in, rect.getPos()) != IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT;

		if (inside) {
			lineStyle.setStipple(1, 0xFFFF);
			quadFrame.setColor(c3dctx.wireframeSel2Color);
			// The fill uses the outline colour with 0.8 taken off its alpha, so it stays
			// translucent.
			quadSolid.setColor(c3dctx.wireframeSel2Color.add(0.0f, 0.0f, 0.0f, -0.8f));
		} else {
			lineStyle.setStipple(1, 0xF0F0);
			quadFrame.setColor(c3dctx.wireframeSelColor);
			quadSolid.setColor(c3dctx.wireframeSelColor.add(0.0f, 0.0f, 0.0f, -0.8f));
		}

		final Vector2Df rgl = rect.getPos().getGL();
		final Vector2Df vgl = in.getGL();
		// Corners run anchor, (cursor x, anchor y), cursor, (anchor x, cursor y), which gives an
		// axis-aligned quad for any drag direction.
		quadFrame.setPoint(0, rgl.x(), rgl.y(), 0.0f);
		quadFrame.setPoint(1, vgl.x(), rgl.y(), 0.0f);
		quadFrame.setPoint(2, vgl.x(), vgl.y(), 0.0f);
		quadFrame.setPoint(3, rgl.x(), vgl.y(), 0.0f);

		quadSolid.setPoint(0, rgl.x(), rgl.y(), 0.0f);
		quadSolid.setPoint(1, vgl.x(), rgl.y(), 0.0f);
		quadSolid.setPoint(2, vgl.x(), vgl.y(), 0.0f);
		quadSolid.setPoint(3, rgl.x(), vgl.y(), 0.0f);
	}

	@Override
	protected void resetUi() {
		super.resetUi();
		quadFrame = null;
		quadSolid = null;
		lineStyle = null;
	}

	/**
	 * Sets up the ui
	 */
	@Override
	protected void setupUi() {
		resetUi();

		quadFrame = new C3DQuad(
				new float[][] {
				{ 0.0f, 0.0f, 0.0f },
				{ 0.0f, 0.0f, 0.0f },
				{ 0.0f, 0.0f, 0.0f },
				{ 0.0f, 0.0f, 0.0f } }, true);

		ui = new C3DContextTied("selectionRect");

		// The filled quad sits under a depth mode built with false, while the outline sits under
		// the 2-pixel line style. The depth node is added first, so the fill comes before the
		// outline among ui's children.
		final C3DDepthMode depthMode = new C3DDepthMode(false);

		quadSolid = new C3DQuad(
				new float[][] {
				{ 0.0f, 0.0f, 0.0f },
				{ 0.0f, 0.0f, 0.0f },
				{ 0.0f, 0.0f, 0.0f },
				{ 0.0f, 0.0f, 0.0f } }, false);
		
		lineStyle = new C3DLineStyle(2.0f, C3DLineStyle.WidthMode.ABSOLUTE);

		lineStyle.add(quadFrame);
		ui.add(depthMode);
		depthMode.add(quadSolid);
		ui.add(lineStyle);

		uiRoot = null;
	}

	@Override
	public void end(final UIVector in) {
		detachUi();
		if (shouldIgnoreSelection()) {
			redrawScene(td);
			return;
		}

		if(!enableSelectionToolDrag) {
			// When dragging is disabled, drag never updated rect, so the release point becomes its
			// position and the size is kept.
			rect = new UIRectangle(in, rect.getSize());
		}

		// The anchor is saved before the union below changes rect, because the intersection mode
		// needs the original drag start.
		final UIVector pos = rect.getPos();

		// Joining with a zero-size rectangle at the release point stretches rect from the anchor
		// to the release point.
		rect = rect.add(new UIRectangle(in, UIVector.ZERO));

		final Point d = rect.getSize().getSWT();
		final Point ms = AbstractToolDispatcher.PICKING_RECT_SIZE.getSWT();

		final boolean w = d.x < ms.x ? false : true;
		final boolean h = d.y < ms.y ? false : true;

		// the rectangle is too tiny to grab anything, so it must wrap with
		// another rect
		rect = rect.add(new UIRectangle(rect.getSize().mul(0.5f).add(rect.getPos()).sub(AbstractToolDispatcher.PICKING_RECT_SIZE2),
				AbstractToolDispatcher.PICKING_RECT_SIZE));

		// One axis reaching the picking size is enough here, unlike the lasso tool, which needs
		// both.
		if (w || h) {
			final float[][] viewcube = c3dctx.getPickFrustum(rect);
			final float[] viewmat = c3dctx.getPickMatrix(rect);

			final IC3DIntersectableObject.IntersectionMode mode = td.getIntersectionMode(in, pos);
			final C3DObjectSet set = ((IC3DObjectSetProvider) getATD().getModel()).getC3DObjectSet();
			final IC3DIntersectionFilter filter = new IC3DIntersectionFilter.DefaultIntersectionFilter(c3dctx.getVisibleObjects());
			final Collection result = set.getIntersection(c3dctx, viewcube, viewmat, mode, filter);
			// The model's object set and the context both add their hits into one result
			// collection before the selection is applied with the current selection mode.
			c3dctx.getIntersection(viewcube, viewmat, mode, null, result);
			getATD().setModelSelection(result, getSelectionMode());

		} else {
			performClickAction(rect);
		}

		setSelectionCursor();
		redrawScene(td);

		refresh();
	}

	@Override
	public void enter(final UIVector in) {
		handleHoverSelection(c3dctx, getATD(), in);
	}

	@Override
	public void exit() {
		// Hover state is only cleared when the dispatcher shows hover selection at all.
		if (!td.showHoverSelection()) {
			return;
		}
		td.setHoverSelection(null);
	}

	/**
	 * not the best location to put that code to
	 */
	public void handleHoverSelection(final C3DContext context, final AdvancedToolDispatcher<?> dispatcher, final UIVector in) {
		if (!dispatcher.showHoverSelection()) {
			return;
		}

		// Builds a picking-size box whose position is the cursor minus PICKING_RECT_SIZE2, then
		// casts an OBJECT ray pick through its frustum and stores the hit object, or whatever
		// clickSelection returns, as the hover selection.
		final UIRectangle rect = new UIRectangle(in.sub(AbstractToolDispatcher.PICKING_RECT_SIZE2), AbstractToolDispatcher.PICKING_RECT_SIZE);
		final float[][] frustum = context.getPickFrustum(rect);
		final float[] matrix = context.getPickMatrix(rect);

		dispatcher.setHoverSelection(clickSelection(context, dispatcher, in, IC3DIntersectableObject.IntersectionModeRay.OBJECT, frustum, matrix).object);

		redrawScene(dispatcher);
	}

	/**
	 * Keeps a screen point tied to its view-plane position so it can be re-projected after the
	 * view changes.
	 */
	public static class ViewportMapper {
		private UIVector screen;
		private Vector3Df viewplane;

		/**
		 * @param in
		 *            in viewport coordinates
		 */
		public ViewportMapper(final C3DContext ctx, final UIVector in) {
			screen = in;
			viewplane = ctx.mapToViewplane(in);
		}

		/**
		 * @param in
		 *            in viewport coordinates
		 */
		public void update(final C3DContext ctx, final UIVector in) {
			// Without a view-plane point the raw input is used, so the stored position never
			// becomes null when update is called with a non-null point.
			if (viewplane != null) {
				screen = ctx.mapToViewport(viewplane).getScreenPos();
			} else {
				screen = in;
			}
		}

		public UIVector getViewportPos() {
			return screen;
		}
	}

}
