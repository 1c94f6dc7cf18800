/*
 * Script-callable operations on scene objects: reading and setting names, building object
 * identifiers, finding an object's layer, and copying objects or layers with optional deletion of
 * the originals. The single-object methods first pass their argument to
 * ScriptInterfaceCGA.requireScalar, which can throw ExecutionException. The multi-object methods
 * expand their argument with ScriptInterfaceCGA.expandToSet and skip elements of unsupported
 * types. Two private helpers, createJID and getLayerObject, turn the several accepted object kinds
 * into an identifier string or a layer object, and return null for anything else.
 */
package com.talmetra.ceui;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.ICELayerObject;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.cga.ScriptInterfaceCGA;
import com.talmetra.cga.UIDerivationContext;

import java.util.Collection;
import java.util.Set;

import org.corebounce.caf.IAdaptableObject;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.operations.OperationManager;
import org.corebounce.script.JObjectId;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ScriptInterfaceEditables {

	@ScriptMethod(name = "getName", description = "Get the name of the specified object (if the object has a name).", returnDescription = "The object's name or null if the object does not provide a name.")
	public static String getName(
			@ScriptArgument(name = "object", description = "The object to get the name from.") Object object)
			throws ExecutionException {
		ScriptInterfaceCGA.requireScalar(object, "object");
		// Types are tested in this order, so an object that is both an IAdaptableObject and an
		// IWorkbenchAdapter reports its IAdaptableObject label. Any other type, including null,
		// yields null.
		if (object instanceof IAdaptableObject) {
			return ((IAdaptableObject) object).getLabel();
		} else if (object instanceof IWorkbenchAdapter) {
			return ((IWorkbenchAdapter) object).getLabel(object);
		} else if (object instanceof UIDerivationContext) {
			return ((UIDerivationContext) object).getName();
		}
		return null;
	}

	@ScriptMethod(name = "setName", description = "Set the name of the specified object.")
	public static void setName(
			@ScriptArgument(name = "objects", description = "The objects to set the name to.") Object objects,
			@ScriptArgument(name = "name", description = "The name to be set.") String name) {
		// Elements that are not IAdaptableObject are skipped without error, so a mixed collection
		// renames only the objects that support labels.
		for (Object object : ScriptInterfaceCGA.expandToSet(objects)) {
			if (object instanceof IAdaptableObject) {
				((IAdaptableObject) object).getLabelAdapter().set(name);
			}
		}
	}

	@ScriptMethod(name = "getOID", description = "Get the OID (Object IDentifier) of the specified layer or object.", returnDescription = "The object's OID or null if the object is not of required type.")
	public static String getOID(
			@ScriptArgument(name = "object", description = "The layer or layer object to get the OID from.") Object object)
			throws ExecutionException {
		ScriptInterfaceCGA.requireScalar(object, "object");
		return createJID(object);
	}

	/**
	 * Attribute objects combine their UUID with their own sub-object id. Layers and derivation
	 * contexts pass -1 as the sub-object id. Any other kind returns null. IAttributeObject is
	 * tested first, so it wins when an object matches more than one type.
	 */
	private static String createJID(Object layerOrObject) {
		if (layerOrObject instanceof IAttributeObject) {
			return JObjectId.toString(((IAttributeObject) layerOrObject).getUUID(), ((IAttributeObject) layerOrObject).getSubObjId());
		} else if (layerOrObject instanceof CELayer) {
			return JObjectId.toString(((CELayer) layerOrObject).getUUID(), -1);
		} else if (layerOrObject instanceof DerivationContext) {
			return JObjectId.toString(((DerivationContext) layerOrObject).getUUID(), -1);
		}
		return null;
	}

	@ScriptMethod(name = "copy", description = "Copy the selected objects. Can also be used to move the objects to a new layer.", returnDescription = "The new objects.")
	public static Collection<Object> getLayer(
			@ScriptArgument(name = "toCopy", description = "The objects to copy.") Object toCopy,
			@ScriptArgument(name = "delete", description = "If true the original objects are deleted.", defaultValue = ScriptArgument.Value.FALSE) boolean delete,
			@ScriptArgument(name = "layer", description = "The layer to copy the objects to; without this argument objects remain on their existing layers.", defaultValue = ScriptArgument.Value.NULL) Object targetLayer)
			throws ExecutionException {

		// Identity sets collapse repeated references that come out of the expansion while keeping
		// distinct objects that compare equal. Elements that are neither layer objects nor layers
		// are dropped.
		Set<ICELayerObject> toCopyObjects = new IdentityHashSet<ICELayerObject>();
		Set<CELayer> toCopyLayers = new IdentityHashSet<CELayer>();
		for (Object e : ScriptInterfaceCGA.expandToSet(toCopy)) {
			if (e instanceof ICELayerObject)
				toCopyObjects.add((ICELayerObject) e);
			else if (e instanceof CELayer)
				toCopyLayers.add((CELayer) e);
		}

		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		// A targetLayer that is not a CELayer, including the null default, is passed on as null.
		// The argument description says objects then stay on their own layers.
		Collection<Object> newObjects = new IdentityHashSet<Object>(CEModelUtilities.copyObjects(toCopyObjects, targetLayer instanceof CELayer ? ((CELayer) targetLayer) : null));
		// Whole layers are copied separately with the copy suffix, and targetLayer does not affect
		// them.
		for (CELayer l : toCopyLayers) {
			newObjects.add(CEModelUtilities.copyLayer(model, l, LayerOperations.LAYERCOPY_SUFFIX, false));
		}

		// Deletion runs only after every copy exists, so each copy is made from the original.
		// Objects and layers are deleted in two separate operations.
		if (delete) {
			EditOperations.deleteSelection(OperationManager.OP.DO, model,
					CEModelEditor.getCurrentCEEditor(),
					new EditOperations.DeleteSelectionState(model, toCopyObjects.toArray()));

			EditOperations.deleteSelection(OperationManager.OP.DO, model,
					CEModelEditor.getCurrentCEEditor(),
					new EditOperations.DeleteSelectionState(model, toCopyLayers.toArray()));
		}

		return newObjects;
	}

	@ScriptMethod(name = "getLayer", description = "Get the layer of the specified object", returnDescription = "The object's layer or null if the object does not provide a layer.")
	public static CELayer getLayer(@ScriptArgument(name = "object", description = "The object to get the layer from.") Object object) throws ExecutionException {
		ScriptInterfaceCGA.requireScalar(object, "object");
		ICELayerObject layerObject = getLayerObject(object);
		return layerObject != null ? layerObject.getLayer() : null;
	}

	/**
	 * Unwraps step by step: a derivation context becomes its derivable, and a derivable becomes
	 * its source. The result is kept only if it is an ICELayerObject. For example, a context whose
	 * derivable's source is a layer object yields that object, and any other chain yields null.
	 */
	private static ICELayerObject getLayerObject(Object object) {
		// DerivationContext
		if (object instanceof DerivationContext)
			object = ((DerivationContext) object).getDerivable();

		// IDerivable
		if (object instanceof IDerivable)
			object = ((IDerivable) object).getDerivableSource();

		// ICELayerObject
		if (object instanceof ICELayerObject)
			object = (ICELayerObject) object;
		else
			object = null;

		return (ICELayerObject) object;
	}
}
