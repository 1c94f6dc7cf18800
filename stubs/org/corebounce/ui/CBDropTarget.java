// Stand-in for the host framework's drop target, written from the plug-in's calls: an SWT DropTarget that is its own listener.
package org.corebounce.ui;

import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;

public class CBDropTarget extends DropTarget implements DropTargetListener {
	public CBDropTarget(Control control, int operations, Transfer[] transfers) {
		super(control, operations);
		setTransfer(transfers);
		addDropListener(this);
	}

	@Override
	protected void checkSubclass() {
	}

	/** The text the event carries: its data, or what the text transfer reads from it; empty when none. */
	public String[] getStrings(DropTargetEvent event) {
		Object data = event.data;
		if (data == null && event.currentDataType != null && TextTransfer.getInstance().isSupportedType(event.currentDataType))
			data = TextTransfer.getInstance().nativeToJava(event.currentDataType);
		if (data instanceof String[])
			return (String[]) data;
		if (data instanceof String)
			return new String[] { (String) data };
		return new String[0];
	}

	@Override public void dragEnter(DropTargetEvent event) {}
	@Override public void dragLeave(DropTargetEvent event) {}
	@Override public void dragOperationChanged(DropTargetEvent event) {}
	@Override public void dragOver(DropTargetEvent event) {}
	@Override public void drop(DropTargetEvent event) {}
	@Override public void dropAccept(DropTargetEvent event) {}
}
