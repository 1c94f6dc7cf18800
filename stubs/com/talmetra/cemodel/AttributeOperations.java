// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

/** Operations on the attribute values of a scene. */
public final class AttributeOperations {
	private AttributeOperations() {
	}

	/** Puts the values of the map into the scene's attributes (null puts nothing). */
	public static void applyAttributes(CEModel model, CEObjectAttributeMap attributes) {
		if (attributes != null) {
			attributes.copyInto(model.getAttributeMap());
		}
	}

	/** The label of the operation that changes the named attribute. */
	public static String getChangeAttrOpName(String name) {
		return "Change Attribute " + name;
	}

	public static void addAttributes(org.corebounce.operations.OperationManager.OP op, CEModel model, CEObjectAttributeMap oldValues,
			CEObjectAttributeMap newValues) {
		changeAttributes(op, model, oldValues, newValues, "Add Attribute");
	}

	public static void removeAttributes(org.corebounce.operations.OperationManager.OP op, CEModel model, CEObjectAttributeMap oldValues,
			CEObjectAttributeMap newValues) {
		changeAttributes(op, model, oldValues, newValues, "Remove Attribute");
	}

	/**
	 * The objects' attributes go from the old values (a snapshot of the objects' values before) to the new ones
	 * (after): COMMIT records the change for undo, DO / REDO make the new values the objects' values, UNDO the old.
	 */
	public static void changeAttributes(org.corebounce.operations.OperationManager.OP op, CEModel model, CEObjectAttributeMap oldValues,
			CEObjectAttributeMap newValues, String label) {
		switch (op) {
		case COMMIT:
			lastChange = org.corebounce.operations.OperationManager.execute(null, label, model, oldValues, newValues, label);
			lastNewValues = newValues;
			break;
		case DO:
		case REDO:
			oldValues.removeFrom(model.getAttributeMap());
			newValues.copyInto(model.getAttributeMap());
			break;
		case UNDO:
			newValues.removeFrom(model.getAttributeMap());
			oldValues.copyInto(model.getAttributeMap());
			break;
		default:
			break;
		}
	}

	private static org.eclipse.core.commands.operations.IUndoableOperation lastChange;
	private static CEObjectAttributeMap lastNewValues;

	/**
	 * While a value is changed step by step (e.g. dragged): the last change of attributes, if it is still the last
	 * operation done, ends in these values instead; without such an operation nothing is recorded.
	 */
	public static void replaceLastOperationChangeAttributes(CEObjectAttributeMap newValues) {
		org.eclipse.core.commands.operations.IOperationHistory history = org.corebounce.operations.OperationManager.getHistory();
		if (lastChange != null && lastNewValues != null && lastChange.getContexts().length > 0
				&& history.getUndoOperation(lastChange.getContexts()[0]) == lastChange) {
			lastNewValues.replaceWith(newValues);
		}
	}

	/**
	 * The source of the attribute (prefixed name) of the objects went from the old sources (one per object, in
	 * order) to the new one: COMMIT records it for undo, UNDO sets the old sources again, DO / REDO the new one.
	 */
	public static void changeSource(org.corebounce.operations.OperationManager.OP op, CEModel model,
			com.esri.prt.clients.ce.IAttributeSourceProvider[] objects, String name, java.util.UUID[] oldSources, java.util.UUID newSource) {
		switch (op) {
		case COMMIT:
			org.corebounce.operations.OperationManager.execute(null, "Change Source of " + name, model, objects, name, oldSources, newSource);
			break;
		case DO:
		case REDO:
			for (int i = 0; i < Math.min(objects.length, oldSources.length); i++) {
				CEModelUtilities.setAttributeSource(objects[i], name, newSource, model);
			}
			break;
		case UNDO:
			for (int i = 0; i < Math.min(objects.length, oldSources.length); i++) {
				CEModelUtilities.setAttributeSource(objects[i], name, oldSources[i], model);
			}
			break;
		default:
			break;
		}
	}
}
