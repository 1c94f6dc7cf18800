// Stand-in for the host renderer's graph viewer, written from the plug-in's calls: a JFace viewer over an
// IGraphModel input, shown in a blank viewport canvas. Its nodes get a tree layout (one unit box per shown node)
// and are the canvas context's objects, so framing, picking (click selects, double-click opens) and selection
// work on them; collapsed nodes hide their subtrees. The canvas draws the shown nodes plainly: a box with the
// node's label each, a line per edge.
package org.corebounce.lib3d2.graph;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.graph.GVNLook;
import org.corebounce.graph.GVNode;
import org.corebounce.graph.IGMEdge;
import org.corebounce.graph.IGMNode;
import org.corebounce.graph.IGraphModel;
import org.corebounce.graph.IGraphRenderer;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.preferences.C3DDefaultPreferences;
import org.corebounce.lib3d2.ui.RenderModeActions;
import org.corebounce.math.Vector3Df;
import org.corebounce.threads.Exec;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Canvas mouse events pick a GVNode through the context: a press replaces the selection, a
 * double-click on a node fires the open listeners with the current selection, and a move records
 * the hover node. A new input rebuilds the model-to-view node map and the roots, then refresh lays
 * the visible nodes out depth-first and replaces the context's objects, keeping only those
 * selected nodes that are still shown. preventRedraw and allowRedraw nest as a counter: painting
 * waits while it is above zero, and allowRedraw refreshes once it is back at zero.
 */
public class C3DGraphViewer extends ContentViewer implements IGraphRenderer {
	private final C3DOnscreen canvas;
	private final ListenerList<IOpenListener> openListeners = new ListenerList<>();
	private final Map<IGMNode, GVNode> gvNodes = new IdentityHashMap<>();
	private final List<GVNode> roots = new ArrayList<>();
	private GVNLook colorScheme = new GVNLook();
	private GVNode hover;
	private int preventRedraw;

	public C3DGraphViewer(Composite parent) {
		canvas = new C3DOnscreen(parent, SWT.NONE, new C3DDefaultPreferences("graph"));
		RenderModeActions.create(null, canvas, false);
		canvas.addListener(SWT.MouseDown, e -> {
			final GVNode node = pick(e.x, e.y);
			setSelection(node == null ? StructuredSelection.EMPTY : new StructuredSelection(node.getGMNode()), false);
		});
		canvas.addListener(SWT.MouseDoubleClick, e -> {
			if (pick(e.x, e.y) != null)
				fireOpen(new OpenEvent(this, getSelection()));
		});
		canvas.addListener(SWT.MouseMove, e -> hover = pick(e.x, e.y));
		canvas.addListener(SWT.Paint, e -> paint(e.gc));
		hookControl(canvas);
	}

	/** The screen rectangle of a node's box. */
	private Rectangle box(GVNode node) {
		final C3DBoundingBox bb = node.getBoundingBox();
		final C3DContext context = canvas.getC3DContext();
		final UIVector p0 = context.mapToViewport(new Vector3Df(bb.getMinX(), bb.getMaxY(), 0)).getScreenPos();
		final UIVector p1 = context.mapToViewport(new Vector3Df(bb.getMaxX(), bb.getMinY(), 0)).getScreenPos();
		return new Rectangle(Math.round(p0.x()), Math.round(p0.y()), Math.round(p1.x() - p0.x()), Math.round(p1.y() - p0.y()));
	}

	private void paint(GC gc) {
		final C3DContext context = canvas.getC3DContext();
		final Color edge = colorScheme.edgeColor.getSWTColor();
		gc.setForeground(edge);
		for (IC3DObject o : context.getObjects())
			for (IGMEdge e : ((GVNode) o).getGMNode().getOut()) {
				final GVNode to = gvNodes.get(e.getToGMNode());
				if (to != null && context.getObjects().contains(to)) {
					final Rectangle from = box((GVNode) o), r = box(to);
					gc.drawLine(from.x + from.width, from.y + from.height / 2, r.x, r.y + r.height / 2);
				}
			}
		for (IC3DObject o : context.getObjects()) {
			final Rectangle r = box((GVNode) o);
			gc.setBackground((context.getSelectedObjects().contains(o) ? colorScheme.selectedColor : colorScheme.nodeColor).getSWTColor());
			gc.fillRectangle(r);
			gc.setForeground(edge);
			gc.drawRectangle(r);
			final Object element = ((GVNode) o).getGMNode();
			final String label = getLabelProvider() instanceof ILabelProvider ? ((ILabelProvider) getLabelProvider()).getText(element) : String.valueOf(element);
			gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
			gc.drawString(label, r.x + 3, r.y + (r.height - gc.getFontMetrics().getHeight()) / 2, true);
		}
	}

	private GVNode pick(int x, int y) {
		final Object o = canvas.getC3DContext().pick(x, y).object;
		return o instanceof GVNode ? (GVNode) o : null;
	}

	@Override
	public C3DOnscreen getControl() {
		return canvas;
	}

	public C3DOnscreen getCanvas() {
		return canvas;
	}

	public void setColorScheme(GVNLook look) {
		colorScheme = look;
	}

	public GVNLook getColorScheme() {
		return colorScheme;
	}

	public IGraphRenderer getGraphRenderer() {
		return this;
	}

	public GVNode getGVHover() {
		return hover;
	}

	// ---- graph renderer

	@Override
	public IGraphModel getGraphModel() {
		return getInput() instanceof IGraphModel ? (IGraphModel) getInput() : null;
	}

	@Override
	public GVNode getGVNode(IGMNode node) {
		return node == null ? null : gvNodes.get(node);
	}

	@Override
	public GVNode[] getGVRootNodes() {
		return roots.toArray(new GVNode[0]);
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		gvNodes.clear();
		roots.clear();
		hover = null;
		final IGraphModel model = getGraphModel();
		if (model != null) {
			for (IGMNode n : model.getGMNodes())
				gvNodes.put(n, new GVNode(n));
			for (IGMNode n : model.getGMRootNodes())
				roots.add(gvNodes.get(n));
		}
		refresh();
	}

	/** Lays the shown nodes out as a tree (depth to the right, one row each) and makes them the canvas's objects. */
	@Override
	public void refresh() {
		final C3DContext context = canvas.getC3DContext();
		final Set<IC3DObject> shown = new LinkedHashSet<>();
		final int[] row = { 0 };
		for (GVNode root : roots)
			layout(root, 0, row, shown);
		context.clearObjects();
		context.addObjects(shown);
		final Set<IC3DObject> selected = new LinkedHashSet<>(context.getSelectedObjects());
		selected.retainAll(shown);
		context.setSelection(selected, null, null, null, null);
		redraw();
	}

	private void layout(GVNode node, int depth, int[] row, Set<IC3DObject> shown) {
		if (node == null || !node.isVisible() || !shown.add(node))
			return;
		node.setPosition(depth * 1.5f, -row[0]++);
		if (!node.isCollapsed())
			for (IGMEdge e : node.getGMNode().getOut())
				layout(gvNodes.get(e.getToGMNode()), depth + 1, row, shown);
	}

	public void frameAllNodes() {
		refresh();
		canvas.getRenderModeActions().getFrameActions().frameAll();
	}

	public void preventRedraw() {
		preventRedraw++;
	}

	/** Ends a batch of changes; the nodes expanded or hidden meanwhile are laid out again. */
	public void allowRedraw() {
		if (preventRedraw > 0)
			preventRedraw--;
		if (preventRedraw == 0)
			refresh();
	}

	private void redraw() {
		if (preventRedraw == 0)
			canvas.doRedraw(Exec.ASYNC);
	}

	// ---- selection and open

	/** The selected model nodes. */
	@Override
	public ISelection getSelection() {
		final List<Object> result = new ArrayList<>();
		for (IC3DObject o : canvas.getC3DContext().getSelectedObjects())
			if (o instanceof GVNode)
				result.add(((GVNode) o).getGMNode());
		return new StructuredSelection(result);
	}

	/** Selects the view nodes of the model nodes in selection (expanding nothing) and tells the selection listeners. */
	@Override
	public void setSelection(ISelection selection, boolean reveal) {
		// The reveal flag is ignored in this stub, so nothing is scrolled or expanded to bring the
		// selection into view, unlike the JFace Viewer contract, where true asks for the selection
		// to be made visible.
		final Set<IC3DObject> selected = new LinkedHashSet<>();
		if (selection instanceof IStructuredSelection)
			for (Object o : ((IStructuredSelection) selection).toList()) {
				final GVNode node = o instanceof IGMNode ? gvNodes.get(o) : null;
				if (node != null)
					selected.add(node);
			}
		canvas.getC3DContext().setSelection(selected, null, null, null, null);
		redraw();
		fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
	}

	public void addOpenListener(IOpenListener listener) {
		openListeners.add(listener);
	}

	public void removeOpenListener(IOpenListener listener) {
		openListeners.remove(listener);
	}

	public void fireOpen(OpenEvent event) {
		for (IOpenListener l : openListeners)
			l.open(event);
	}

	public boolean setFocus() {
		return canvas.setFocus();
	}

	public void dispose() {
		if (!canvas.isDisposed())
			canvas.dispose();
	}
}
