// Stand-in for the host's scene model, written from the plug-in's calls: copying layers and objects.
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class CEModelUtilities {
	private CEModelUtilities() {
	}

	/**
	 * Orders attribute objects by sub-object id: objects before sub-objects; otherwise they keep their order (layers and
	 * the objects of a layer stay in the order of the scene, as the scene tree shows them).
	 */
	public static final Comparator<IAttributeObject> IATTR_OBJ_CMP = Comparator.comparingInt(IAttributeObject::getSubObjId);

	/** The layer itself, or the layer of a layer object or of a sublayer; null for anything else. */
	public static CELayer getCELayerFor(Object object) {
		if (object instanceof CELayer) {
			return (CELayer) object;
		}
		if (object instanceof ICELayerObject) {
			return ((ICELayerObject) object).getLayer();
		}
		if (object instanceof CELayer.ISublayerWorkbenchAdapter) {
			return ((CELayer.ISublayerWorkbenchAdapter) object).getLayer();
		}
		return null;
	}

	/** Names the new layer after the old one, with the suffix (none when null). */
	public static void setLayerName(CEModel model, CELayer oldLayer, CELayer newLayer, String suffix) {
		newLayer.setLabel(suffix == null || suffix.isEmpty() ? oldLayer.getLabel() : oldLayer.getLabel() + " " + suffix);
	}

	/**
	 * Copies the layer with copies of its objects and their attribute values into the scene (at
	 * the end of the root group); the copy's label gets the suffix.
	 */
	public static CELayer copyLayer(CEModel model, CELayer layer, String suffix, boolean interactive) {
		CELayer copy = layer.createEmptyCopy();
		setLayerName(model, layer, copy, suffix);
		CEModel source = layer.getModel() != null ? layer.getModel() : model;
		CEObjectAttributeMap layerValues = new CEObjectAttributeMap(java.util.Collections.singleton(layer), source.getAttributeMap());
		layerValues.copyValues(layer, copy);
		layerValues.removeObjects(java.util.Collections.singleton(layer));
		layerValues.copyInto(model.getAttributeMap());
		model.addLayer(copy);
		copy.modify(copyObjects(source, model, layer.getLayerObjects()), null, interactive);
		return copy;
	}

	/**
	 * Copies the objects into the layers of the map (by the class of the object's layer). Where
	 * the map has no layer of that class, a new one is made after the object's layer, added to the
	 * scene and to the map. The names of the copies get the suffix.
	 */
	public static Collection<ICELayerObject> copyObjects(CEModel model, Map<Class<? extends CELayer>, CELayer> layers,
			Collection<? extends ICELayerObject> objects, String suffix, boolean interactive) {
		List<ICELayerObject> result = new ArrayList<>();
		for (ICELayerObject object : objects) {
			CELayer sourceLayer = object.getLayer();
			CELayer target = layers.get(sourceLayer.getClass());
			if (target == null) {
				target = sourceLayer.createEmptyCopy();
				setLayerName(model, sourceLayer, target, suffix);
				model.addLayer(target);
				layers.put(sourceLayer.getClass(), target);
			}
			CEModel source = sourceLayer.getModel() != null ? sourceLayer.getModel() : model;
			List<ICELayerObject> copies = copyObjects(source, model, java.util.Collections.singleton(object));
			ICELayerObject copy = copies.get(0);
			String name = model.getAttributeMap().getStringVal(copy, "/ce/name");
			if (name != null && suffix != null && !suffix.isEmpty()) {
				model.getAttributeMap().putNoUpdate(copy, "/ce/name", name + " " + suffix);
			}
			target.modify(copies, null, interactive);
			result.add(copy);
		}
		return result;
	}

	/** Copies the objects into the target layer (null: each into its own layer) of the same scene. */
	public static Collection<ICELayerObject> copyObjects(Collection<? extends ICELayerObject> objects, CELayer targetLayer) {
		List<ICELayerObject> result = new ArrayList<>();
		for (ICELayerObject object : objects) {
			CELayer target = targetLayer != null ? targetLayer : object.getLayer();
			CEModel model = object.getLayer().getModel();
			List<ICELayerObject> copies = copyObjects(model, target.getModel() != null ? target.getModel() : model, java.util.Collections.singleton(object));
			target.modify(copies, null, false);
			result.addAll(copies);
		}
		return result;
	}

	/**
	 * Copies of the objects with the source scene's attribute values put into the target scene's map. A copied edge
	 * joins the copies of its nodes where they are copied with it.
	 */
	@SuppressWarnings("unchecked")
	private static List<ICELayerObject> copyObjects(CEModel source, CEModel target, Collection<? extends ICELayerObject> objects) {
		List<ICELayerObject> copies = new ArrayList<>();
		Map<Object, Object> nodeCopies = new java.util.IdentityHashMap<>();
		for (ICELayerObject o : objects)
			if (o instanceof CEGraphNode)
				nodeCopies.put(o, o.createCopy());
		for (ICELayerObject o : objects) {
			ICELayerObject copy = nodeCopies.containsKey(o) ? (ICELayerObject) nodeCopies.get(o) : o.createCopy();
			if (copy instanceof CEGraphEdge) {
				CEGraphEdge edge = (CEGraphEdge) copy;
				edge.setNode0((CEGraphNode) nodeCopies.getOrDefault(edge.getNode0(), edge.getNode0()));
				edge.setNode1((CEGraphNode) nodeCopies.getOrDefault(edge.getNode1(), edge.getNode1()));
			}
			CEObjectAttributeMap values = new CEObjectAttributeMap(java.util.Collections.singleton(o), source.getAttributeMap());
			values.copyValues(o, copy);
			values.removeObjects(java.util.Collections.singleton(o));
			values.copyObjectsInto(java.util.Collections.singleton(copy), target.getAttributeMap());
			copies.add(copy);
		}
		return copies;
	}

	/** The source of an attribute is stored under the attribute's name with this suffix. */
	private static final String SOURCE_SUFFIX = ".src";

	/** The source (e.g. {@link CEObjectAttributeMap#USER_UUID}) of the named attribute, null when unset. */
	public static UUID getAttributeSource(IAttributeObject object, String name, CEObjectAttributeMap map) {
		return getAttributeSourceWithSourcePrefix(object, name + SOURCE_SUFFIX, map);
	}

	/** As {@link #getAttributeSource}, with the source key (the name with ".src") given. */
	public static UUID getAttributeSourceWithSourcePrefix(IAttributeObject object, String sourceKey, CEObjectAttributeMap map) {
		Object v = map.get(ruleAttributeHolder(object), sourceKey);
		return v instanceof UUID ? (UUID) v : v == null ? null : UUID.fromString(v.toString());
	}

	public static void setAttributeSource(IAttributeObject object, String name, UUID source, CEModel model) {
		model.getAttributeMap().put(ruleAttributeHolder(object), name + SOURCE_SUFFIX, source);
	}

	public static void setAttributeSourceNoUpdate(IAttributeObject object, String name, UUID source, CEObjectAttributeMap map) {
		map.putNoUpdate(ruleAttributeHolder(object), name + SOURCE_SUFFIX, source);
	}

	/**
	 * Where the object's rule attribute values and their sources are kept: a shape's are its first derivable's, whose
	 * attribute lists it shows; any other object keeps its own.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends IAttributeObject> T ruleAttributeHolder(T object) {
		if (object instanceof IDerivable || !(object instanceof IDerivableSource))
			return object;
		IDerivable[] derivables = ((IDerivableSource) object).getDerivables(false);
		return derivables != null && derivables.length > 0 ? (T) derivables[0] : object;
	}

	/**
	 * Copies the selected layers (with their objects) and the selected objects (into one copy of
	 * each of their layers) into the target scene, e.g. the clipboard. Answers each original layer
	 * with its copy (added to the given map, or a new one when null).
	 */
	public static Map<CELayer, CELayer> copyObjectsAndLayers(CEModel target, Map<CELayer, CELayer> layers,
			boolean interactive, Object[] selection) {
		Map<CELayer, CELayer> result = layers != null ? layers : new java.util.IdentityHashMap<>();
		for (Object o : selection) {
			if (o instanceof CELayer && !result.containsKey(o)) {
				result.put((CELayer) o, copyLayer(target, (CELayer) o, null, interactive));
			}
		}
		for (Object o : selection) {
			if (o instanceof ICELayerObject && ((ICELayerObject) o).getLayer() != null) {
				CELayer layer = ((ICELayerObject) o).getLayer();
				if (selectionContains(selection, layer)) {
					continue;
				}
				CELayer copy = result.get(layer);
				if (copy == null) {
					copy = layer.createEmptyCopy();
					setLayerName(target, layer, copy, null);
					target.addLayer(copy);
					result.put(layer, copy);
				}
				CEModel source = layer.getModel() != null ? layer.getModel() : target;
				copy.modify(copyObjects(source, target, java.util.Collections.singleton((ICELayerObject) o)), null, interactive);
			}
		}
		return result;
	}

	private static boolean selectionContains(Object[] selection, Object element) {
		for (Object o : selection) {
			if (o == element) {
				return true;
			}
		}
		return false;
	}

	/** Copies the values of the objects and their sub-objects from one map to the other, telling no one. */
	public static void copyObjectAndSubobjectAttributesNoUpdate(Collection<?> objects, CEObjectAttributeMap from,
			CEObjectAttributeMap to) {
		from.copyObjectsInto(objects, to);
	}

	/** The bounds of every object the scene shows (empty for an empty scene). */
	public static org.corebounce.lib3d2.C3DBoundingBox compModelBoundingBox(CEModel model) {
		final org.corebounce.lib3d2.C3DBoundingBox bb = new org.corebounce.lib3d2.C3DBoundingBox();
		for (CELayer layer : model.getLayers())
			for (org.corebounce.lib3d2.IC3DObject o : layer.getScene3DObjects(CELayer.ALL_VISIBLE))
				bb.add(o.getBoundingBox());
		return bb;
	}

	/** Adds the objects that are instances of the type to the result, each once, in order. */
	public static <T> void filterObjects(Collection<?> objects, Class<? extends T> type, Collection<T> result) {
		for (Object o : objects) {
			if (type.isInstance(o) && !result.contains(o)) {
				result.add(type.cast(o));
			}
		}
	}

	/** Orders the objects by sub-object id (see IATTR_OBJ_CMP). */
	public static void sort(List<IAttributeObject> objects) {
		objects.sort(IATTR_OBJ_CMP);
	}

	/** Orders the derivables by sub-object id (see IATTR_OBJ_CMP). */
	public static void sort(com.esri.prt.clients.ce.IDerivable[] derivables) {
		java.util.Arrays.sort(derivables, (a, b) -> a instanceof IAttributeObject && b instanceof IAttributeObject
				? IATTR_OBJ_CMP.compare((IAttributeObject) a, (IAttributeObject) b) : 0);
	}

	/** The object id shown for an object: its uuid, with "/" and the sub-object id for a sub-object. */
	public static String toString(IAttributeObject object) {
		return object.getSubObjId() < 0 ? object.getUUID().toString() : object.getUUID() + "/" + object.getSubObjId();
	}

	/** The scene an object is in (a scene element, a derivable's source, an object of a layer); null if none. */
	public static CEModel getCEModelFor(Object object) {
		if (object instanceof ICEModelProvider && ((ICEModelProvider) object).getModel() instanceof CEModel)
			return (CEModel) ((ICEModelProvider) object).getModel();
		if (object instanceof com.esri.prt.clients.ce.IDerivable)
			return getCEModelFor(((com.esri.prt.clients.ce.IDerivable) object).getDerivableSource());
		if (object instanceof com.esri.prt.clients.ce.IDerivableSource && ((com.esri.prt.clients.ce.IDerivableSource) object).getModel() instanceof CEModel)
			return (CEModel) ((com.esri.prt.clients.ce.IDerivableSource) object).getModel();
		CELayer layer = getCELayerFor(object);
		return layer == null ? null : layer.getModel();
	}
}
