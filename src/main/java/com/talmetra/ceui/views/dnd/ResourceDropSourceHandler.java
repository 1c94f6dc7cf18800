/*
 * Handles drops whose data is a selection of workspace resources. It offers the local selection
 * and resource transfers, and answers whether the event's data holds a resource. It also extracts
 * the resources and one MIME type per resource. getMimeTypes and getData walk the same structured
 * selection with the same filter, so their arrays have equal length and element i of one belongs
 * to element i of the other.
 */
package com.talmetra.ceui.views.dnd;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.io.MIME;
import org.corebounce.ui.SelectionUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.part.ResourceTransfer;

public class ResourceDropSourceHandler implements IDropSourceHandler {

	/**
	 * The same array instance is handed out by every call of getSupportedTransfers.
	 */
	private static final Transfer[] SUPPORTED_TRANSFERS = new Transfer[] {
		LocalSelectionTransfer.getTransfer(), ResourceTransfer.getInstance()
	};

	/**
	 * @see com.talmetra.ceui.views.dnd.IDropSourceHandler#getSupportedTransfers()
	 */
	public Transfer[] getSupportedTransfers() {
		return SUPPORTED_TRANSFERS;
	}

	/**
	 * @see com.talmetra.ceui.views.dnd.IDropSourceHandler#handles(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public boolean handles(final DropTargetEvent event) {
		// Only ISelection data can match, so data that is still null yields false. A non-null
		// result from firstElement with IResource.class is taken as enough to accept the drop.
		if (event.data instanceof ISelection) {
			final IResource s = SelectionUtilities.firstElement((ISelection) event.data, IResource.class);
			if (s != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @see com.talmetra.ceui.views.dnd.IDropSourceHandler#getMimeTypes(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public String[] getMimeTypes(final DropTargetEvent event) {
		final List<String> /* MIME TYPES */ mimetypes = new ArrayList<String>();

		// Data that is not a structured selection gives an empty array rather than null.
		// Non-resource elements are skipped, so a selection holding one file and one other object
		// yields a single MIME type.
		if (event.data instanceof IStructuredSelection) {
			for (Object o : (IStructuredSelection) event.data) {
				if (o instanceof IResource) {
					mimetypes.add(MIME.getContentTypeFor((IResource) o));
				}
			}
		}

		return mimetypes.toArray(new String[mimetypes.size()]);
	}

	/**
	 * @see com.talmetra.ceui.views.dnd.IDropSourceHandler#getData(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public Object[] getData(final DropTargetEvent event) {
		return getResources(event).toArray();
	}
	
	/**
	 * Builds a fresh list each call; an empty or non-structured selection gives an empty list,
	 * never null.
	 */
	private List<IResource> getResources(final DropTargetEvent event) {
		final List<IResource> resources = new ArrayList<IResource>();

		if (event.data instanceof IStructuredSelection) {
			for (Object o : (IStructuredSelection) event.data) {
				if (o instanceof IResource) {
					resources.add((IResource) o);
				}
			}
		}
		
		return resources;
	}

}
