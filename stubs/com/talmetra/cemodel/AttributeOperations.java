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
			org.corebounce.operations.OperationManager.execute(null, label, model, oldValues, newValues, label);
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
}
