// Stand-in for the host's 3D tool framework (base of the selection tools), written from the plug-in's calls. A
// selection tool is persistent: it stays active beside the tool the user sets.
package org.corebounce.lib3d2.ui.tools;

import org.corebounce.ui.hid.ITarget;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.UIRectangle;

public abstract class SelectionTool extends AbstractTool<Object> {
	/** Whether dragging draws a selection rectangle / lasso (off while local edits are made). */
	protected static boolean enableSelectionToolDrag = true;

	private ToolCursor overrideCursor;
	private ITool overrideOwner;

	public static boolean getSelectionToolDrag() {
		return enableSelectionToolDrag;
	}

	public static void setSelectionToolDrag(boolean enable) {
		enableSelectionToolDrag = enable;
	}

	@Override
	protected boolean isPersistentByDefault() {
		return true;
	}

	protected AdvancedToolDispatcher<?> getATD() {
		return (AdvancedToolDispatcher<?>) td;
	}

	public ITarget.SelectionMode getSelectionMode() {
		return td.getOptions().getSelectionMode();
	}

	/** Selects what lies in rect (a click). */
	protected void performClickAction(UIRectangle rect) {}

	/** Shows the cursor of the selection mode, or the one another tool asked for. */
	protected void setSelectionCursor() {
		if (td != null) td.setToolCursor(overrideCursor != null ? overrideCursor : td.getSelectionCursor(getSelectionMode()));
	}

	public void setOverrideSelectionCursor(ITool owner, ToolCursor cursor) {
		overrideOwner = owner;
		overrideCursor = cursor;
	}

	public void resetOverrideSelectionCursor() {
		overrideOwner = null;
		overrideCursor = null;
	}

	public ITool getOverrideSelectionCursorOwner() {
		return overrideOwner;
	}
}
