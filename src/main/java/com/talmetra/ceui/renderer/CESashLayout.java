package com.talmetra.ceui.renderer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays out a sash container together with the sash containers nested in it, whose widgets are
 * plain Rectangles (see {@link CESashRenderer}), in one composite. Each visible child gets a share
 * of its container by its weight (the container data, 100 when unset); neighbours are parted by a
 * sash of {@link #sashWidth} pixels that the mouse drags.
 */
public class CESashLayout extends Layout {

	private static final int DEFAULT_WEIGHT = 100;

	/** Width of the gap between two children, in pixels. */
	public int sashWidth = 3;

	private final MUIElement root;

	/** The sashes of the last layout. */
	final List<SashRect> sashes = new ArrayList<>();

	private SashRect dragged;

	/** The gap between two neighbours and the pixels both share. */
	static class SashRect {
		final Rectangle rect;
		final MUIElement left, right;
		final boolean horizontal;
		final int start, size;

		SashRect(Rectangle rect, MUIElement left, MUIElement right, boolean horizontal, int start, int size) {
			this.rect = rect;
			this.left = left;
			this.right = right;
			this.horizontal = horizontal;
			this.start = start;
			this.size = size;
		}
	}

	public CESashLayout(final Composite host, final MUIElement root) {
		this.root = root;
		host.addListener(SWT.MouseDown, e -> dragged = sashAt(e.x, e.y));
		host.addListener(SWT.MouseUp, e -> dragged = null);
		host.addListener(SWT.MouseMove, e -> mouseMoved(host, e));
	}

	private SashRect sashAt(int x, int y) {
		for (SashRect sash : sashes) {
			if (sash.rect.contains(x, y)) {
				return sash;
			}
		}
		return null;
	}

	private void mouseMoved(Composite host, Event e) {
		if (dragged == null) {
			SashRect over = sashAt(e.x, e.y);
			host.setCursor(over == null ? null : host.getDisplay().getSystemCursor(over.horizontal ? SWT.CURSOR_SIZEWE : SWT.CURSOR_SIZENS));
			return;
		}
		dragTo(dragged, dragged.horizontal ? e.x : e.y);
		host.layout(true);
	}

	/**
	 * Moves a sash to the given position: the two neighbours keep the sum of their weights and
	 * share it in the new proportion of their pixels.
	 */
	void dragTo(SashRect sash, int position) {
		int leftPixels = Math.max(0, Math.min(sash.size, position - sash.start));
		int sum = weight(sash.left) + weight(sash.right);
		int leftWeight = sash.size == 0 ? sum / 2 : (int) ((long) sum * leftPixels / sash.size);
		sash.left.setContainerData(Integer.toString(leftWeight));
		sash.right.setContainerData(Integer.toString(sum - leftWeight));
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		return new Point(wHint == SWT.DEFAULT ? 600 : wHint, hHint == SWT.DEFAULT ? 400 : hHint);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		sashes.clear();
		layout(root, composite.getClientArea());
	}

	private void layout(MUIElement element, Rectangle bounds) {
		if (element instanceof MPartSashContainer && (element == root || element.getWidget() instanceof Rectangle)) {
			final MPartSashContainer container = (MPartSashContainer) element;
			final List<MUIElement> visible = new ArrayList<>();
			int totalWeight = 0;
			for (MUIElement child : container.getChildren()) {
				if (child.isToBeRendered() && child.isVisible() && child.getWidget() != null) {
					visible.add(child);
					totalWeight += weight(child);
				}
			}
			final boolean horizontal = container.isHorizontal();
			final int start = horizontal ? bounds.x : bounds.y;
			final int available = Math.max(0, (horizontal ? bounds.width : bounds.height) - sashWidth * Math.max(0, visible.size() - 1));
			int position = start;
			int used = 0;
			int previousStart = start, previousSize = 0;
			for (int i = 0; i < visible.size(); i++) {
				final MUIElement child = visible.get(i);
				final int size = i == visible.size() - 1 ? available - used : (int) ((long) available * weight(child) / Math.max(1, totalWeight));
				if (i > 0) {
					final int gap = position - sashWidth;
					sashes.add(new SashRect(horizontal ? new Rectangle(gap, bounds.y, sashWidth, bounds.height) : new Rectangle(bounds.x, gap, bounds.width, sashWidth),
							visible.get(i - 1), child, horizontal, previousStart, previousSize + size));
				}
				layout(child, horizontal ? new Rectangle(position, bounds.y, size, bounds.height) : new Rectangle(bounds.x, position, bounds.width, size));
				previousStart = position;
				previousSize = size;
				position += size + sashWidth;
				used += size;
			}
		} else if (element.getWidget() instanceof Control) {
			((Control) element.getWidget()).setBounds(bounds);
		}
	}

	static int weight(MUIElement element) {
		try {
			return Math.max(1, Integer.parseInt(element.getContainerData()));
		} catch (NumberFormatException e) {
			return DEFAULT_WEIGHT;
		}
	}
}
