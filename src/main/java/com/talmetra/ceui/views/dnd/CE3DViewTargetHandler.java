package com.talmetra.ceui.views.dnd;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.views.CE3DView;

import java.util.ArrayList;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DOnscreen;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.math.Vector3Df;
import org.corebounce.threads.Exec;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;

/**
 * A kind of drop into a 3D view. The {@link DNDManager} asks each handler in turn whether it
 * handles the dragged types and hands dragOver / drop to the first that does. The helpers find
 * what lies under the mouse through the view's picking.
 */
public abstract class CE3DViewTargetHandler {
	private final CE3DView view;

	protected CE3DViewTargetHandler(CE3DView view) {
		this.view = view;
	}

	/** Whether this handler takes a drop of the given MIME types at the event's position. */
	public abstract boolean handles(DropTargetEvent event, String[] types);

	/** Sets event.detail (and the hover highlight) while the drag moves over the view. */
	public abstract void dragOver(DropTargetEvent event);

	public abstract void drop(DropTargetEvent event, Object[] data);

	/** The drag left the view or was dropped: the hover highlight goes. */
	public void dragLeave(DropTargetEvent event) {
		getOnscreen().getC3DContext().setHoverObjects(new ArrayList<Object>());
		getOnscreen().doRedraw(Exec.ASYNC);
	}

	public CE3DView getView() {
		return view;
	}

	protected CEModel getModel() {
		return view.getModel();
	}

	protected C3DOnscreen getOnscreen() {
		return view.getOnscreen();
	}

	/** The mouse position of a drop event (display coordinates) in the view's coordinates. */
	protected UIVector getCursorFromEvent(DropTargetEvent event) {
		final Point p = getOnscreen().toControl(event.x, event.y);
		return UIVector.fromSWT(p.x, p.y);
	}

	protected C3DContext.Pick pick(UIVector cursor) {
		return getOnscreen().getC3DContext().pick(cursor.x(), cursor.y());
	}

	/** The object (shape) under the cursor, or null. */
	protected Object getHoverSource(UIVector cursor) {
		return pick(cursor).object;
	}

	/** The derivable under the cursor (a derivable source gives its first derivable, made if missing), or null. */
	protected IDerivable getHoverObject(UIVector cursor) {
		final Object object = getHoverSource(cursor);
		if (object instanceof IDerivable)
			return (IDerivable) object;
		if (object instanceof IDerivableSource) {
			final IDerivable[] derivables = ((IDerivableSource) object).getDerivables(true);
			return derivables.length > 0 ? derivables[0] : null;
		}
		return null;
	}

	/** The face under the cursor, or null when no geometry is there. */
	protected C3DBufferGeometry.Face getHoverFace(UIVector cursor) {
		final C3DContext.Pick pick = pick(cursor);
		final C3DBufferGeometry geometry = pick.object instanceof C3DBufferGeometry ? (C3DBufferGeometry) pick.object
				: pick.object instanceof IC3DGeometryContainer ? ((IC3DGeometryContainer) pick.object).getGeometry() : null;
		return geometry == null ? null : geometry.getFaceNearest(pick.pos);
	}

	/** Where a drop lands in render coordinates: on the object under the mouse, else on the ground; null when neither is hit. */
	protected Vector3Df getDropRenderPosition(DropTargetEvent event) {
		return pick(getCursorFromEvent(event)).pos;
	}

	/** The first dropped element that is (or adapts to) a workspace file, or null. */
	protected static IFile getFirstFile(Object[] data) {
		if (data != null)
			for (Object o : data) {
				final IFile file = Adapters.adapt(o, IFile.class);
				if (file != null)
					return file;
			}
		return null;
	}
}
