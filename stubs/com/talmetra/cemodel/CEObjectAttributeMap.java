// Stand-in for the host's scene model, written from the plug-in's calls: the attribute values of scene objects.
package com.talmetra.cemodel;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IAttributeObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;

/**
 * Attribute values by object (uuid and sub-object id) and name, e.g. "/ce/name". The map of a
 * scene tells the scene of changes made with put / remove; a free-standing map (a snapshot for
 * undo or the clipboard) only holds values.
 */
public class CEObjectAttributeMap {
	/** Source ids of attribute values (which kind of source a value comes from). */
	public static final UUID OBJECT_UUID = UUID.nameUUIDFromBytes("object".getBytes());
	public static final UUID RULE_UUID = UUID.nameUUIDFromBytes("rule".getBytes());
	public static final UUID SHAPE_UUID = UUID.nameUUIDFromBytes("shape".getBytes());
	public static final UUID USER_UUID = UUID.nameUUIDFromBytes("user".getBytes());

	public static boolean isUser(UUID source) {
		return USER_UUID.equals(source);
	}

	public static boolean isObject(UUID source) {
		return OBJECT_UUID.equals(source);
	}

	public static boolean isShape(UUID source) {
		return SHAPE_UUID.equals(source);
	}

	/** No source set, or the rule's own default. */
	public static boolean isDefault(UUID source) {
		return source == null || RULE_UUID.equals(source);
	}

	/** A source that is none of the kinds above: the id of a (map) layer. */
	public static boolean isLayer(UUID source) {
		return source != null && !isUser(source) && !isObject(source) && !isShape(source) && !RULE_UUID.equals(source);
	}

	private static final class Key {
		final UUID uuid;
		final int subObjId;

		Key(UUID uuid, int subObjId) {
			this.uuid = uuid;
			this.subObjId = subObjId;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Key && ((Key) o).uuid.equals(uuid) && ((Key) o).subObjId == subObjId;
		}

		@Override
		public int hashCode() {
			return Objects.hash(uuid, subObjId);
		}
	}

	private final CEModel model;
	private final Map<Key, Map<String, Object>> values = new LinkedHashMap<>();

	public CEObjectAttributeMap() {
		this.model = null;
	}

	CEObjectAttributeMap(CEModel model) {
		this.model = model;
	}

	/** A snapshot of the values the source holds for the objects and their sub-objects. */
	public CEObjectAttributeMap(Collection<? extends IAttributeObject> objects, CEObjectAttributeMap source) {
		this();
		source.copyObjectsInto(objects, this);
	}

	public CEObjectAttributeMap(IAttributeObject[] objects, CEObjectAttributeMap source) {
		this(Arrays.asList(objects), source);
	}

	private static Key key(IAttributeObject o) {
		return new Key(o.getUUID(), o.getSubObjId());
	}

	// --- values ---

	public void put(IAttributeObject object, String name, Object value) {
		putNoUpdate(object, name, value);
		changed(object);
	}

	/** Sets element index of the array attribute (the array grows as needed). */
	public void put(IAttributeObject object, String name, int index, Object value) {
		Object current = get(object, name);
		List<Object> list = current instanceof Object[] ? new ArrayList<>(Arrays.asList((Object[]) current)) : new ArrayList<>();
		while (list.size() <= index) {
			list.add(null);
		}
		list.set(index, value);
		put(object, name, list.toArray());
	}

	/** Sets the value without telling the scene; a null value removes it (e.g. an attribute source set to none). */
	public void putNoUpdate(IAttributeObject object, String name, Object value) {
		if (value == null)
			removeNoUpdate(object, name);
		else
			values.computeIfAbsent(key(object), k -> new LinkedHashMap<>()).put(name, value);
	}

	public Object get(IAttributeObject object, String name) {
		Map<String, Object> m = values.get(key(object));
		return m == null ? null : m.get(name);
	}

	public boolean hasValue(IAttributeObject object, String name) {
		Map<String, Object> m = values.get(key(object));
		return m != null && m.containsKey(name);
	}

	public boolean hasValue(CGABackendInfo.SimpleType type, IAttributeObject object, String name) {
		Object v = get(object, name);
		switch (type) {
		case BOOL:
			return v instanceof Boolean;
		case FLOAT:
			return v instanceof Number;
		default:
			return v instanceof String;
		}
	}

	/** Whether the object, or the source it is derived from, has a value of the type. */
	public boolean hasValueObjectOrParent(CGABackendInfo.SimpleType type, IAttributeObject object, String name) {
		return hasValue(type, object, name) || (object instanceof com.esri.prt.clients.ce.IDerivable
				&& hasValue(type, ((com.esri.prt.clients.ce.IDerivable) object).getDerivableSource(), name));
	}

	public CGABackendInfo.SimpleType getType(IAttributeObject object, String name) {
		Object v = get(object, name);
		if (v instanceof Object[]) {
			v = Arrays.stream((Object[]) v).filter(Objects::nonNull).findFirst().orElse(null);
		}
		return v instanceof Boolean ? CGABackendInfo.SimpleType.BOOL
				: v instanceof Number ? CGABackendInfo.SimpleType.FLOAT : v == null ? null : CGABackendInfo.SimpleType.STR;
	}

	public boolean getBooleanVal(IAttributeObject object, String name) {
		Object v = get(object, name);
		return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(String.valueOf(v));
	}

	public double getFloatVal(IAttributeObject object, String name) {
		Object v = get(object, name);
		return v instanceof Number ? ((Number) v).doubleValue() : v == null ? 0 : Double.parseDouble(v.toString());
	}

	public String getString(IAttributeObject object, String name) {
		return getStringVal(object, name);
	}

	public String getStringVal(IAttributeObject object, String name) {
		Object v = get(object, name);
		return v == null ? null : v.toString();
	}

	public void remove(IAttributeObject object, String name) {
		Map<String, Object> m = values.get(key(object));
		if (m != null && m.remove(name) != null) {
			if (m.isEmpty()) {
				values.remove(key(object));
			}
			changed(object);
		}
	}

	/** Removes the value without telling the scene. */
	public void removeNoUpdate(IAttributeObject object, String name) {
		Map<String, Object> m = values.get(key(object));
		if (m != null) {
			m.remove(name);
			if (m.isEmpty()) {
				values.remove(key(object));
			}
		}
	}

	/** The attribute holding the style an object uses with the rule file. */
	public static String getStyleKey(AbstractRuleFileInfo info) {
		return "/ce/rule/style/" + info.getName();
	}

	/** Adds the names of the object's values to the set and returns it. */
	public Set<String> getNames(UUID uuid, int subObjId, Set<String> names) {
		Map<String, Object> m = values.get(new Key(uuid, subObjId));
		if (m != null) {
			names.addAll(m.keySet());
		}
		return names;
	}

	/** Adds the names of the object's values that start with the prefix to the set and returns it. */
	public Set<String> getNames(UUID uuid, int subObjId, Set<String> names, String prefix) {
		for (String name : getNames(uuid, subObjId, new java.util.LinkedHashSet<String>())) {
			if (name.startsWith(prefix)) {
				names.add(name);
			}
		}
		return names;
	}

	/** Copies the values of the object from (sub-object -1) in source to the object to in target, telling no one. */
	public static void copy(UUID from, CEObjectAttributeMap source, UUID to, CEObjectAttributeMap target) {
		Map<String, Object> m = source.values.get(new Key(from, -1));
		if (m != null) target.values.computeIfAbsent(new Key(to, -1), k -> new LinkedHashMap<>()).putAll(m);
	}

	// --- whole maps ---

	/** Puts all values of this map into the target (telling the target's scene). */
	public void copyInto(CEObjectAttributeMap target) {
		for (Map.Entry<Key, Map<String, Object>> e : values.entrySet()) {
			target.values.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).putAll(e.getValue());
		}
		target.changedAll();
	}

	/** Removes from the target the values this map holds names for. */
	public void removeFrom(CEObjectAttributeMap target) {
		for (Map.Entry<Key, Map<String, Object>> e : values.entrySet()) {
			Map<String, Object> m = target.values.get(e.getKey());
			if (m != null) {
				m.keySet().removeAll(e.getValue().keySet());
				if (m.isEmpty()) {
					target.values.remove(e.getKey());
				}
			}
		}
		target.changedAll();
	}

	/** Copies the values of the objects and all their sub-objects into the target, telling no one. */
	void copyObjectsInto(Collection<?> objects, CEObjectAttributeMap target) {
		for (Object o : objects) {
			if (!(o instanceof IAttributeObject)) {
				continue;
			}
			UUID uuid = ((IAttributeObject) o).getUUID();
			for (Map.Entry<Key, Map<String, Object>> e : values.entrySet()) {
				if (e.getKey().uuid.equals(uuid)) {
					target.values.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).putAll(e.getValue());
				}
			}
		}
	}

	/** Copies the values of one object (and its sub-objects) to another one, in this map. */
	void copyValues(IAttributeObject from, IAttributeObject to) {
		for (Map.Entry<Key, Map<String, Object>> e : new ArrayList<>(values.entrySet())) {
			if (e.getKey().uuid.equals(from.getUUID())) {
				values.computeIfAbsent(new Key(to.getUUID(), e.getKey().subObjId), k -> new LinkedHashMap<>())
						.putAll(e.getValue());
			}
		}
	}

	/** Drops all values of the objects and their sub-objects. */
	void removeObjects(Collection<?> objects) {
		for (Object o : objects) {
			if (o instanceof IAttributeObject) {
				UUID uuid = ((IAttributeObject) o).getUUID();
				values.keySet().removeIf(k -> k.uuid.equals(uuid));
			}
		}
	}

	private void changed(IAttributeObject object) {
		if (model != null && object.getContainer() != null) {
			model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, object.getContainer(), object);
		}
	}

	private void changedAll() {
		if (model != null) {
			model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, model, model.getLayers());
		}
	}

	// --- array attributes (values held as Object[]) ---

	Object get(UUID uuid, int subObjId, String name) {
		Map<String, Object> m = values.get(new Key(uuid, subObjId));
		return m == null ? null : m.get(name);
	}

	public boolean hasArray(IAttributeObject object, String name) {
		return get(object, name) instanceof Object[];
	}

	/** True when the object holds an array of that element type (an empty array counts for any type). */
	public boolean hasArray(CGABackendInfo.SimpleType type, IAttributeObject object, String name) {
		return hasArray(object, name) && (getType(object, name) == null || getType(object, name) == type);
	}

	/** As hasArray, for the object or the object its sub-object belongs to. */
	public boolean hasArrayObjectOrParent(CGABackendInfo.SimpleType type, IAttributeObject object, String name) {
		if (hasArray(type, object, name)) {
			return true;
		}
		Object v = get(object.getUUID(), -1, name);
		return v instanceof Object[] && Arrays.stream((Object[]) v).filter(Objects::nonNull).findFirst()
				.map(e -> type == (e instanceof Boolean ? CGABackendInfo.SimpleType.BOOL : e instanceof Number ? CGABackendInfo.SimpleType.FLOAT : CGABackendInfo.SimpleType.STR))
				.orElse(true);
	}

	/** Adds the names of the array attributes of the object and of the object its sub-object belongs to. */
	public void getArrayNamesObjectAndParent(IAttributeObject object, Set<String> names) {
		for (int sub : new int[] { object.getSubObjId(), -1 }) {
			Map<String, Object> m = values.get(new Key(object.getUUID(), sub));
			if (m != null) {
				for (Map.Entry<String, Object> e : m.entrySet()) {
					if (e.getValue() instanceof Object[]) {
						names.add(e.getKey());
					}
				}
			}
		}
	}

	/** The length of the array attribute, -1 when the object holds no such array. */
	public int getArraySize(IAttributeObject object, String name) {
		Object v = get(object, name);
		return v instanceof Object[] ? ((Object[]) v).length : -1;
	}

	/** Fills types with the type of each named value of the object (null where it has none). */
	public void getTypes(IAttributeObject object, String[] names, CGABackendInfo.SimpleType[] types) {
		for (int i = 0; i < names.length; i++) {
			types[i] = getType(object, names[i]);
		}
	}

	/** The marker a string value holds for "no value" (shown as NULL). */
	private static final String NULL_STRING = "\ue000";

	/** The text shown for a string value: NULL for the no-value marker. */
	public static String formatStringValueForDisplay(String value) {
		return NULL_STRING.equals(value) ? "NULL" : value;
	}

	/** The array attribute as a boolean[], double[] or String[] (by its element type); null when there is none. */
	public Object getArray(IAttributeObject object, String name) {
		Object v = get(object, name);
		if (!(v instanceof Object[])) {
			return null;
		}
		Object[] values = (Object[]) v;
		CGABackendInfo.SimpleType type = getType(object, name);
		Object result = type == CGABackendInfo.SimpleType.BOOL ? new boolean[values.length]
				: type == CGABackendInfo.SimpleType.FLOAT ? new double[values.length] : new String[values.length];
		for (int i = 0; i < values.length; i++) {
			Object e = values[i];
			if (result instanceof double[]) {
				((double[]) result)[i] = e instanceof Number ? ((Number) e).doubleValue() : Double.NaN;
			} else if (result instanceof boolean[]) {
				((boolean[]) result)[i] = Boolean.TRUE.equals(e);
			} else {
				((String[]) result)[i] = e == null ? null : e.toString();
			}
		}
		return result;
	}

	public void addBooleanAttributeArray(IAttributeObject object, String name, boolean[] values) {
		Object[] stored = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			stored[i] = values[i];
		}
		put(object, name, stored);
	}

	public void addFloatAttributeArray(IAttributeObject object, String name, double[] values) {
		Object[] stored = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			stored[i] = values[i];
		}
		put(object, name, stored);
	}

	public void addStringAttributeArray(IAttributeObject object, String name, String[] values) {
		put(object, name, values.clone());
	}

	/** Cuts the array attribute to the size, or pads it with the type's default value. */
	public void resizeArray(CGABackendInfo.SimpleType type, UUID uuid, int subObjId, String name, int size) {
		Object v = get(uuid, subObjId, name);
		if (!(v instanceof Object[])) {
			return;
		}
		Object[] values = Arrays.copyOf((Object[]) v, size);
		for (int i = ((Object[]) v).length; i < size; i++) {
			values[i] = type.getDefaultValue();
		}
		values(uuid, subObjId).put(name, values);
	}

	private Map<String, Object> values(UUID uuid, int subObjId) {
		return values.computeIfAbsent(new Key(uuid, subObjId), k -> new LinkedHashMap<>());
	}

	private static String[] splitList(String list) {
		if (list.isEmpty()) {
			return new String[0];
		}
		return (list.endsWith(";") ? list.substring(0, list.length() - 1) : list).split(";", -1);
	}

	/** "true;false;" as a one-row array (an entry starting with t or T is true). */
	public static com.talmetra.cemodel.attributes.Array2D<Boolean> convertStringListToBoolArray(String list) {
		String[] parts = splitList(list);
		com.talmetra.cemodel.attributes.Array2D<Boolean> a = new com.talmetra.cemodel.attributes.Array2D<>(Boolean.class, 1, parts.length, Boolean.FALSE);
		for (int i = 0; i < parts.length; i++) {
			a.set(0, i, parts[i].toLowerCase().startsWith("t"));
		}
		return a;
	}

	/** "1.5;2;" as a one-row array (entries that are no number are NaN). */
	public static com.talmetra.cemodel.attributes.Array2D<Double> convertStringListToFloatArray(String list) {
		String[] parts = splitList(list);
		com.talmetra.cemodel.attributes.Array2D<Double> a = new com.talmetra.cemodel.attributes.Array2D<>(Double.class, 1, parts.length, Double.NaN);
		for (int i = 0; i < parts.length; i++) {
			try {
				a.set(0, i, Double.parseDouble(parts[i].trim()));
			} catch (NumberFormatException e) {
				a.set(0, i, Double.NaN);
			}
		}
		return a;
	}

	/** "a;b;" as a one-row array (NULL entries hold the no-value marker). */
	public static com.talmetra.cemodel.attributes.Array2D<String> convertStringListToStringArray(String list) {
		String[] parts = splitList(list);
		com.talmetra.cemodel.attributes.Array2D<String> a = new com.talmetra.cemodel.attributes.Array2D<>(String.class, 1, parts.length, "");
		for (int i = 0; i < parts.length; i++) {
			a.set(0, i, parts[i].equalsIgnoreCase("NULL") ? NULL_STRING : parts[i]);
		}
		return a;
	}

	/** True when the object, or the object its sub-object belongs to, holds a value (an array, for array types) of the type. */
	public boolean hasArrayOrValueObjectOrParent(CGABackendInfo.Type type, IAttributeObject object, String name) {
		if (type == null || type.toSimpleType() == null) {
			return false;
		}
		if (type.isArray()) {
			return hasArrayObjectOrParent(type.toSimpleType(), object, name);
		}
		for (int sub : new int[] { object.getSubObjId(), -1 }) {
			Object v = get(object.getUUID(), sub, name);
			if (v != null && !(v instanceof Object[]) && (v instanceof Boolean ? CGABackendInfo.SimpleType.BOOL
					: v instanceof Number ? CGABackendInfo.SimpleType.FLOAT : CGABackendInfo.SimpleType.STR) == type.toSimpleType()) {
				return true;
			}
		}
		return false;
	}

	/** Makes this map hold exactly the values of the other one. */
	void replaceWith(CEObjectAttributeMap other) {
		values.clear();
		for (Map.Entry<Key, Map<String, Object>> e : other.values.entrySet()) {
			values.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
		}
	}
}
