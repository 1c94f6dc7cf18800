package com.talmetra.ceui.views.dnd;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Control;

/**
 * Drop target of a 3D view. The dragged data is turned into MIME types and elements by the
 * source handler that takes it ({@link SourceHandlerManager}); the first target handler, in the
 * order added, that handles those types receives dragOver and drop.
 */
public final class DNDManager {
	private final SourceHandlerManager sourceHandlers = new SourceHandlerManager();
	private final List<CE3DViewTargetHandler> targetHandlers = new ArrayList<CE3DViewTargetHandler>();
	private final DropTarget dropTarget;
	private CE3DViewTargetHandler current;

	public DNDManager(Control control, int operations) {
		dropTarget = new DropTarget(control, operations);
		dropTarget.setTransfer(sourceHandlers.getTransferTypes());
		dropTarget.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				dragOver(event);
			}

			@Override
			public void dragOver(DropTargetEvent event) {
				final CE3DViewTargetHandler handler = findTargetHandler(event);
				setCurrent(handler, event);
				if (handler == null)
					event.detail = DND.DROP_NONE;
				else
					handler.dragOver(event);
				// "the default operation" is no operation to the platform: the drag's own default (copy, else move)
				if (event.detail == DND.DROP_DEFAULT)
					event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : event.operations & DND.DROP_MOVE;
			}

			@Override
			public void dragLeave(DropTargetEvent event) {
				setCurrent(null, event);
			}

			@Override
			public void drop(DropTargetEvent event) {
				DNDManager.this.drop(event);
			}
		});
	}

	public void addTargeHandler(CE3DViewTargetHandler handler) {
		targetHandlers.add(handler);
	}

	public void removeTargetHandler(CE3DViewTargetHandler handler) {
		targetHandlers.remove(handler);
	}

	/** Hands a drop to the first handler taking it; answers whether one did. */
	public boolean drop(DropTargetEvent event) {
		final IDropSourceHandler source = sourceHandlers.findSourceHandler(event);
		final CE3DViewTargetHandler handler = findTargetHandler(source, event);
		setCurrent(null, event);
		if (handler == null)
			return false;
		handler.drop(event, source.getData(event));
		return true;
	}

	private CE3DViewTargetHandler findTargetHandler(DropTargetEvent event) {
		return findTargetHandler(sourceHandlers.findSourceHandler(event), event);
	}

	private CE3DViewTargetHandler findTargetHandler(IDropSourceHandler source, DropTargetEvent event) {
		if (source == null)
			return null;
		final String[] types = source.getMimeTypes(event);
		for (CE3DViewTargetHandler handler : targetHandlers)
			if (handler.handles(event, types))
				return handler;
		return null;
	}

	private void setCurrent(CE3DViewTargetHandler handler, DropTargetEvent event) {
		if (current != null && current != handler)
			current.dragLeave(event);
		current = handler;
		if (!targetHandlers.isEmpty())
			targetHandlers.get(0).getView().setDNDActive(handler != null);
	}

	public void dispose() {
		dropTarget.dispose();
	}
}
