// Stand-in for the host's adapter framework, written from the plug-in's calls.
package org.corebounce.adapters;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.ISelectionHandler;
import org.eclipse.swt.graphics.RGB;

/**
 * An adaptable object whose fields are the {@link AdaptableField} getters (and setters of the same name) of a
 * target object (a subclass itself, or the object given), plus fields added with an adapter.
 */
public class AdaptableHelper implements IAdaptableObject {
	private final Object target;
	private final Map<String, FieldInfo> fields = new LinkedHashMap<>();
	private boolean scanned;

	public AdaptableHelper() {
		target = this;
	}

	public AdaptableHelper(Object target) {
		this.target = target;
	}

	public FieldInfo add(String field, AbstractAdapter<?> adapter, Flags flags) {
		scan();
		adapter.domainObject = target;
		FieldInfo info = new FieldInfo(field, adapter, flags);
		fields.put(field, info);
		return info;
	}

	@Override
	public FieldInfo[] getFieldInfos() {
		scan();
		List<FieldInfo> list = new ArrayList<>(fields.values());
		list.sort(Comparator.comparing(FieldInfo::getSortKey));
		return list.toArray(new FieldInfo[0]);
	}

	@Override
	public FieldInfo getFieldInfo(String field) {
		scan();
		return fields.get(field);
	}

	/** Tells the updaters of every field that its value may have changed. */
	public void updateAll() {
		for (FieldInfo info : getFieldInfos())
			info.update();
	}

	private void scan() {
		if (scanned)
			return;
		scanned = true;
		Map<String, Method> getters = new LinkedHashMap<>();
		Map<String, Method> setters = new LinkedHashMap<>();
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				AdaptableField af = m.getAnnotation(AdaptableField.class);
				if (af == null)
					continue;
				m.setAccessible(true);
				if (m.getParameterCount() == 0 && m.getReturnType() != void.class)
					getters.putIfAbsent(af.name(), m);
				else if (m.getParameterCount() == 1)
					setters.putIfAbsent(af.name(), m);
			}
		}
		for (Map.Entry<String, Method> e : getters.entrySet()) {
			Method getter = e.getValue();
			Method setter = setters.get(e.getKey());
			AdaptableField af = getter.getAnnotation(AdaptableField.class);
			Flags flags = new Flags((Object) af.flags());
			if (af.link() != ISelectionHandler.class)
				flags.set(Flags.Flag.LINK, af.link());
			if (af.button() != ISelectionHandler.class)
				flags.set(Flags.Flag.BUTTON, af.button());
			if (!af.tooltip().isEmpty())
				flags.set(Flags.Flag.TOOLTIP, af.tooltip());
			if (setter == null)
				flags.set(Flags.Flag.GUI_READONLY);
			AbstractAdapter<?> adapter = adapterFor(getter, setter);
			adapter.domainObject = target;
			FieldInfo info = new FieldInfo(af.name(), adapter, flags).setSortKey(af.prefix() + af.name());
			if (!af.tooltip().isEmpty())
				info.setTooltip(af.tooltip());
			fields.put(af.name(), info);
		}
	}

	private Object call(Method m, Object... args) {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			throw new IllegalStateException(t);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private void write(Method setter, Object value) {
		if (setter == null)
			throw new UnsupportedOperationException("read-only field");
		Class<?> p = setter.getParameterTypes()[0];
		if (value instanceof Number && (p == float.class || p == Float.class))
			value = ((Number) value).floatValue();
		if (value == null && p.isPrimitive())
			throw new IllegalArgumentException("no value");
		call(setter, value);
	}

	@SuppressWarnings("serial")
	private AbstractAdapter<?> adapterFor(Method getter, Method setter) {
		Class<?> type = getter.getReturnType();
		if (type == String.class)
			return new StringAdapter() {
				@Override
				protected String getFromModel() { return (String) call(getter); }
				@Override
				protected void setModelTo(String value) { write(setter, value); }
			};
		if (type == Boolean.class || type == boolean.class)
			return new BooleanAdapter() {
				@Override
				protected Boolean getFromModel() { return (Boolean) call(getter); }
				@Override
				protected void setModelTo(Boolean value) { write(setter, value); }
			};
		if (type == Integer.class || type == int.class)
			return new IntegerAdapter() {
				@Override
				protected Integer getFromModel() { return (Integer) call(getter); }
				@Override
				protected void setModelTo(Integer value) { write(setter, value); }
			};
		if (Number.class.isAssignableFrom(type) || type == double.class || type == float.class || type == long.class)
			return new DoubleAdapter() {
				@Override
				protected Double getFromModel() {
					Number n = (Number) call(getter);
					return n == null ? null : n.doubleValue();
				}
				@Override
				protected void setModelTo(Double value) { write(setter, value); }
			};
		if (type.isEnum())
			return new EnumAdapter(type) {
				@Override
				protected Object getFromModel() { return call(getter); }
				@Override
				protected void setModelTo(Object value) { write(setter, value); }
			};
		if (type == RGB.class)
			return new RGBAdapter() {
				@Override
				protected RGB getFromModel() { return (RGB) call(getter); }
				@Override
				protected void setModelTo(RGB value) { write(setter, value); }
			};
		return new AbstractAdapter<Object>() {
			@Override
			protected Object getFromModel() { return call(getter); }
			@Override
			protected void setModelTo(Object value) { write(setter, value); }
			@Override
			protected Object convert(Object value) { return value; }
		};
	}

	// --- storing field values (presets) ---

	/** The current field values of the object, by field name. */
	static Map<String, Object> values(IAdaptableObject o) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (FieldInfo info : o.getFieldInfos())
			values.put(info.getField(), info.get());
		return values;
	}

	public static void store(IAdaptableObjectStore store, String key, IStorableAdaptableObject o) {
		store(store, o.getClass(), key, o);
	}

	/** Stores the field values; user data (extra values of the caller) are stored beside them. */
	public static void store(IAdaptableObjectStore store, String key, IStorableAdaptableObject o, Map<String, Object> userData) {
		Map<String, Object> values = values(o);
		if (userData != null)
			values.putAll(userData);
		store.putAOS(o.getClass(), key, values);
	}

	public static void store(IAdaptableObjectStore store, Class<?> type, String key, IAdaptableObject o) {
		store.putAOS(type, key, values(o));
	}

	/** A new object of the class with the stored field values, or null when nothing is stored under the key. */
	public static <T extends IStorableAdaptableObject> T load(IAdaptableObjectStore store, Class<T> type, String key) {
		if (store.getAOS(type, key) == null)
			return null;
		try {
			T o = type.getDeclaredConstructor().newInstance();
			load(store, type, key, o);
			return o;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** Sets the stored field values on the target; false when nothing is stored under the key. */
	public static boolean load(IAdaptableObjectStore store, Class<?> type, String key, IAdaptableObject target) {
		Map<String, Object> values = store.getAOS(type, key);
		if (values == null)
			return false;
		for (FieldInfo info : target.getFieldInfos())
			if (values.containsKey(info.getField()))
				info.trySet(values.get(info.getField()));
		return true;
	}

	/** As load, and the stored values of the user data's keys are put into the user data. */
	public static boolean load(IAdaptableObjectStore store, Class<?> type, String key, IAdaptableObject target, Map<String, Object> userData) {
		if (!load(store, type, key, target))
			return false;
		if (userData != null)
			for (Map.Entry<String, Object> e : store.getAOS(type, key).entrySet())
				if (userData.containsKey(e.getKey()))
					userData.put(e.getKey(), e.getValue());
		return true;
	}

	public static void remove(IAdaptableObjectStore store, Class<?> type, String key) {
		store.removeAOS(type, key);
	}
}
