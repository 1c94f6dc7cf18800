package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;
import com.talmetra.ceui.I18N;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.lib3d2.ui.tools.Selector;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.hid.ITarget;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Each set of the model selection does one {@link SelectionOperation} perform() call.
 */
public class CESelector extends Selector {

	/**
	 * At most this many selection operations are kept in the model's undo history. Older ones
	 * found beyond this limit are dropped.
	 */
	private static final int MAX_UNCOLLAPSED_SELECTION_OPERATIONS = 5;
	private final CEModel model;
	private Set<IUndoableOperation> selectionOperations = new HashSet<>();

	public CESelector(final CEModel model) {
		super(model.getSelectionProvider());
		this.model = model;
	}

	/**
	 * Allows to collect up to {@value #MAX_UNCOLLAPSED_SELECTION_OPERATIONS}
	 * selection operations in the undo history 
	 * 
	 * @param objs objects to be selected
	 * @param sm selection mode
	 */
	@Override
	public void setModelSelection(final Collection<?> objs, final ITarget.SelectionMode sm) {
		final SelectionOperation op = new SelectionOperation(sm, objs);

		// execute the operation and remember it
		IUndoableOperation newSelectionOperation = op.perform(OperationManager.OP.COMMIT, model, op);
		// The returned operation is the object the history holds. Tracking it lets contains()
		// below recognize it.
		selectionOperations.add(newSelectionOperation);

		// try to identify previously collected selection operations
		final Set<IUndoableOperation> newSelectionOperations = new HashSet<>();
		final IOperationHistory history = WorkbenchUtilities.getOperationHistory();
		final IUndoableOperation[] undoHistory = history.getUndoHistory(model);
		// The undo history lists the newest entry last, so this walks from newest to oldest,
		// counting tracked selections.
		for (int i = undoHistory.length - 1; i >= 0; --i) {
			if (selectionOperations.contains(undoHistory[i])) {
				newSelectionOperations.add(undoHistory[i]);
				// From the sixth tracked selection on, this older entry is removed from the history
				// and no longer tracked.
				if (newSelectionOperations.size() > MAX_UNCOLLAPSED_SELECTION_OPERATIONS) {
					// collapse the history if there are more than MAX... selection operations
					history.replaceOperation(undoHistory[i], new IUndoableOperation[] {});
					newSelectionOperations.remove(undoHistory[i]);
				}
			}
		}
		// Tracked operations that no longer appear in the undo history are forgotten here.
		selectionOperations = newSelectionOperations;
	}

	public class SelectionOperation {
		private ITarget.SelectionMode selectionMode;
		private Collection<?> objs;

		/**
		 * @param objs
		 *            Collection of objects to select
		 */
		public SelectionOperation(ITarget.SelectionMode selectionMode, Collection<?> objs) {
			this.selectionMode = selectionMode;
			this.objs = objs;
		}

		/**
		 * COMMIT hands this object to the operation manager and returns the recorded operation. DO
		 * applies the selection. Any other mode changes nothing and returns null.
		 */
		public IUndoableOperation perform(OperationManager.OP op, IUndoContext ctx, SelectionOperation operation) {
			switch (op) {
			case COMMIT:
				// hands the given operation over to the operation manager
				return OperationManager.execute(null, I18N.CHANGE_SELECTION.value(), ctx, operation);
			case DO:
				// calls the superclass to alter the selection of the editor
				CESelector.super.setModelSelection(objs, selectionMode);
				break;
			default:
				break;
			}
			return null;
		}
	}
}
