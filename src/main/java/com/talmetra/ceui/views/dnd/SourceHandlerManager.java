/*
 * Collects the IDropSourceHandler instances held by an ExtensionRegistry for the plug-in's ID and
 * "dropSourceHandler", and picks one for a drop event. getTransferTypes merges the transfers every
 * handler accepts. findSourceHandler first fills event.data from the current data type when the
 * event has none. It then asks the handlers in the order the registry's values iterate and returns
 * the first that accepts. The event is changed in place, so handlers read the converted data.
 */
package com.talmetra.ceui.views.dnd;

import com.talmetra.ceui.Activator;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.corebounce.rcp.ExtensionRegistry;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public final class SourceHandlerManager {
	
	private final static ExtensionRegistry<IDropSourceHandler> SOURCE_HANDLERS =
		new ExtensionRegistry<IDropSourceHandler>(Activator.ID, "dropSourceHandler");

	public Transfer[] getTransferTypes() {
		// The set drops transfers named by several handlers, so a singleton listed twice appears
		// once. The array order follows hash iteration, not handler order.
		final HashSet<Transfer> transfers = new HashSet<Transfer>();
		for (IDropSourceHandler handler: getSourceHandlers()) {
			transfers.addAll(Arrays.asList(handler.getSupportedTransfers()));
		}
		return transfers.toArray(new Transfer[transfers.size()]);
	}

	/**
	 * Returns null when no handler accepts the event. Conversion must come first because handlers
	 * such as ResourceDropSourceHandler inspect event.data.
	 */
	public IDropSourceHandler findSourceHandler(final DropTargetEvent event) {
		// convert drop data if needed
		getDropData(event);
		
		// find a handler capable of handling the source
		for (IDropSourceHandler handler: getSourceHandlers()) {
			if (handler.handles(event)) {
				return handler;
			}
		}
		
		return null;
	}
	
	
	private void getDropData(final DropTargetEvent event) {
		// Data already set on the event is never overwritten.
		if (event.data != null) {
			return;
		}
		
		// The first transfer that supports currentDataType and yields data wins. A local selection
		// transfer hands over the selection it holds without any native conversion.
		for (Transfer transfer: getTransferTypes()) {
			if (!transfer.isSupportedType(event.currentDataType)) {
				continue;
			}

			if (transfer instanceof LocalSelectionTransfer) {
				event.data = ((LocalSelectionTransfer) transfer).getSelection();
				return;
			}
			else {
				try {
					// nativeToJava will convert the native data to a Java object
					final Method nativeToJava = transfer.getClass().getMethod("nativeToJava", TransferData.class);
					if (Modifier.isPublic(nativeToJava.getModifiers())) {
						event.data = nativeToJava.invoke(transfer, event.currentDataType);
						return;
					}
				}
				catch (ReflectiveOperationException | IllegalArgumentException e) {
					Activator.getDefault().log.warning(e);
				}
			}
		}
	}
	
	private Collection<IDropSourceHandler> getSourceHandlers() {
		return SOURCE_HANDLERS.getRegistry().values();
	}


}
