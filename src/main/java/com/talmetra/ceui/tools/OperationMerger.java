/*
 * Collects the undoable operations a tool produces so that they can later be undone, removed from
 * the workbench history, or folded into one composite operation. Operations first gather in a
 * partial batch. mergePartialOperations turns that batch into a single entry of the main list: a
 * lone operation is used as it is, and several become a composite. Optional info objects are
 * attached to merged entries through an identity-keyed map, and to the pending batch.
 * notifyHistory mirrors undo and redo events into whichever list is active at the time.
 */
package com.talmetra.ceui.tools;

import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.lib3d2.ShapeOperation;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoableOperation;

public final class OperationMerger {
	
	public static interface IOperationInfo {}
	
	private final List<IUndoableOperation> operations = new LinkedList<IUndoableOperation>();
	/**
	 * Keys are compared by reference, so two distinct operations that happen to be equal still
	 * keep separate infos.
	 */
	private final Map<IUndoableOperation, IOperationInfo> operationInfos = new IdentityHashMap();
	
	private final List<IUndoableOperation> partialOperations = new ArrayList<IUndoableOperation>();
	/**
	 * Info for the pending partial batch; queuePartialOperation only overwrites it with non-null
	 * values, so the last non-null info given wins.
	 */
	private IOperationInfo partialOperationInfo = null;
	private CEModel model = null;

	public OperationMerger(CEModel model) {
		this.model = model;
	}

	public void performPartialOperation(ShapeOperation operation) {
		performPartialOperation(operation, null);
	}
	
	public void performPartialOperation(ShapeOperation operation, IOperationInfo info) {
		// The shape operation is performed with COMMIT against the model, and the undoable
		// operation it returns is what gets queued.
		queuePartialOperation(operation.perform(OP.COMMIT, model), info);
	}

	public void queuePartialOperation(IUndoableOperation operation) {
		queuePartialOperation(operation, null);
	}

	public void queuePartialOperation(IUndoableOperation operation, IOperationInfo partialOperationInfo) {
		partialOperations.add(operation);
		if (partialOperationInfo != null) {
			this.partialOperationInfo = partialOperationInfo;
		}
	}
	
	public void notifyHistory(OP op, IUndoableOperation operation) {
		// With assertions enabled, calling this while a partial batch carries info fails.
		assert partialOperationInfo == null;
		// While partial operations are pending, undo and redo events update the partial list;
		// otherwise they update the merged list.
		updateHistory(partialOperations.isEmpty() ? operations : partialOperations, op, operation);
	}

	public void updateHistory(List<IUndoableOperation> operations, OP op, IUndoableOperation operation) {
		switch (op) {
		// REDO appends the operation again and UNDO removes it; any other op leaves the list
		// unchanged.
		case REDO:
			operations.add(operation);
			break;
		case UNDO:
			operations.remove(operation);
			break;
		default:
			break;
		}
	}

	public void mergePartialOperations() {
		if (partialOperations.isEmpty()) {
			return;			
		}
		IUndoableOperation operation = partialOperations.get(0);
		// For partials A, B and C, one composite is built and labelled with C's label; a single
		// partial is added without wrapping.
		if (partialOperations.size() > 1) {
			operation = OperationManager.convertToCompositeOperation(partialOperations, partialOperations.get(partialOperations.size()-1).getLabel(), model);
		}
		operations.add(operation);
		if (partialOperationInfo != null) {
			operationInfos.put(operation, partialOperationInfo);
		}
		// Resetting both the batch and its info starts a fresh batch, so the next info cannot leak
		// onto this one.
		partialOperations.clear();
		partialOperationInfo = null;
	}
	
	public void clearOperations() {
		operations.clear();
		operationInfos.clear();
		partialOperations.clear();
		partialOperationInfo = null;
	}
	
	public void removeOperations(IOperationHistoryListener operationHistoryListener) {
		if (operations.isEmpty()) {
			return;
		}
		// The listener is detached while the history is edited, so these replacements are not
		// reported to it.
		WorkbenchUtilities.getOperationHistory().removeOperationHistoryListener(operationHistoryListener);
		// Walks newest to oldest; replacing an operation with an empty array drops it from the
		// history without undoing it.
		for (int i=operations.size()-1; i>=0; --i) {
			WorkbenchUtilities.getOperationHistory().replaceOperation(operations.get(i), new IUndoableOperation[0]);
		}
		WorkbenchUtilities.getOperationHistory().addOperationHistoryListener(operationHistoryListener);
		clearOperations();
	}

	public void revertOperations(IOperationHistoryListener operationHistoryListener) {
		if (operations.isEmpty()) {
			return;
		}
		WorkbenchUtilities.getOperationHistory().removeOperationHistoryListener(operationHistoryListener);
		for (int i=operations.size()-1; i>=0; --i) {
			try {
				// Each operation is undone and then dropped from the history. If undo throws, the
				// trace is printed, the replace for that operation is skipped, and the loop goes
				// on. The local lists are left as they are here.
				WorkbenchUtilities.getOperationHistory().undoOperation(operations.get(i), null, null);
				WorkbenchUtilities.getOperationHistory().replaceOperation(operations.get(i), new IUndoableOperation[0]);
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}			
		WorkbenchUtilities.getOperationHistory().addOperationHistoryListener(operationHistoryListener);
	}

	public void convertToComposite(String operationLabel) {
		// The merged list is handed to the composite conversion, and then every local list is
		// cleared, the partial batch included.
		OperationManager.convertToCompositeOperation(operations, operationLabel, model);
		clearOperations();
	}

	public IOperationInfo getFirstOperationInfo() {
		IOperationInfo info = null;
		Iterator<IUndoableOperation> itr = operations.iterator();
		// Returns the info of the earliest merged operation that has one, in list order.
		while (info == null && itr.hasNext()) {
			info = operationInfos.get(itr.next());
		}
		if (info == null) {
			// fall back to the info of the pending partial operations
			info = partialOperationInfo;
		}
		return info;
	}

	public IOperationInfo getLastOperationInfo() {
		// The pending partial info takes precedence; otherwise the merged list is searched from
		// its end backwards.
		IOperationInfo info = partialOperationInfo;
		ListIterator<IUndoableOperation> itr = operations.listIterator(operations.size());
		while (info == null && itr.hasPrevious()) {
			info = operationInfos.get(itr.previous());
		}
		return info;
	}
	
	/**
	 * Infos are returned in merged-list order, skipping operations that have none, with the
	 * pending partial info appended last.
	 */
	public List<IOperationInfo> getAllOperationInfos() {
		List<IOperationInfo> allInfos = new ArrayList<IOperationInfo>();
		Iterator<IUndoableOperation> itr = operations.iterator();
		while (itr.hasNext()) {
			IOperationInfo info = operationInfos.get(itr.next());
			if (info != null) {
				allInfos.add(info);
			}
		}
		if (partialOperationInfo != null) {
			allInfos.add(partialOperationInfo);
		}		
		return allInfos;
	}
}
