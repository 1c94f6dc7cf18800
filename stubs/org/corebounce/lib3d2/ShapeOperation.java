// Stand-in for the host renderer's undoable edit, written from the plug-in's calls: perform(COMMIT) runs dodo() and
// records the edit in the undo history (undo() / dodo() on undo / redo).
package org.corebounce.lib3d2;

import org.corebounce.operations.OperationManager;
import org.eclipse.core.commands.operations.IUndoableOperation;

public abstract class ShapeOperation {
	private final Object target;
	private final String label;

	protected ShapeOperation(Object target, String label) {
		this.target = target;
		this.label = label;
	}

	public Object getTarget() { return target; }
	public String getLabel() { return label; }

	public abstract void dodo();

	public abstract void undo();

	/** COMMIT: does and records the edit (answered); DO / REDO: does it; UNDO: undoes it. */
	public IUndoableOperation perform(OperationManager.OP op, Object model) {
		switch (op) {
		case COMMIT:
			return OperationManager.execute(null, label, model, this);
		case DO:
		case REDO:
			dodo();
			break;
		case UNDO:
			undo();
			break;
		default:
			break;
		}
		return null;
	}

	@SuppressWarnings("unused")
	private static void perform(OperationManager.OP op, Object model, ShapeOperation operation) {
		if (op == OperationManager.OP.DO || op == OperationManager.OP.REDO) operation.dodo();
		else if (op == OperationManager.OP.UNDO) operation.undo();
	}
}
