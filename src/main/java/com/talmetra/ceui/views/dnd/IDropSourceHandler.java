package com.talmetra.ceui.views.dnd;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;

/**
 * Turns what is dragged from one kind of source into drop data: contributed to the extension
 * point Activator.ID + ".dropSourceHandler" and found by {@link SourceHandlerManager}.
 */
public interface IDropSourceHandler {
	/** The transfers a drop target must accept for this source. */
	Transfer[] getSupportedTransfers();

	/** Whether the event's data (already converted by the manager) comes from this source. */
	boolean handles(DropTargetEvent event);

	/** One MIME type per dropped element, index for index with {@link #getData}. */
	String[] getMimeTypes(DropTargetEvent event);

	/** The dropped elements. */
	Object[] getData(DropTargetEvent event);
}
