// Stand-in for the host's inspector framework, written from the plug-in's calls.
package org.corebounce.inspectors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.IUpdater;

/**
 * Several adaptable objects edited as one: the lead object's fields; a field shows its value when all objects
 * agree (else nothing), and a value set is set on every object.
 */
public class MultiAdaptableObjectProxy implements IAdaptableObject {
	private final InspectorInput<?> input;
	private final Map<String, FieldInfo> fields = new LinkedHashMap<>();
	private final List<Runnable> disposers = new ArrayList<>();

	public MultiAdaptableObjectProxy(InspectorInput<?> input) {
		this.input = input;
		IAdaptableObject lead = (IAdaptableObject) input.getObject();
		if (lead == null)
			return;
		for (FieldInfo info : lead.getFieldInfos()) {
			final String field = info.getField();
			final AbstractAdapter<Object> adapter = typed(info.getAdapter(), () -> common(field), value -> setAll(field, value));
			adapter.domainObject = this;
			IUpdater relay = a -> adapter.update();
			for (IAdaptableObject o : objects()) {
				FieldInfo fi = o.getFieldInfo(field);
				if (fi != null && fi.getAdapter() != null) {
					fi.getAdapter().register(relay);
					disposers.add(() -> fi.getAdapter().unregister(relay));
				}
			}
			fields.put(field, new FieldInfo(field, adapter, info.getFlags()).setSortKey(info.getSortKey()));
		}
	}

	/** The value all objects have in the field, null when they differ. */
	private Object common(String field) {
		Object value = null;
		boolean first = true;
		for (IAdaptableObject o : objects()) {
			FieldInfo fi = o.getFieldInfo(field);
			Object v = fi == null ? null : fi.get();
			if (first)
				value = v;
			else if (!Objects.equals(value, v))
				return null;
			first = false;
		}
		return value;
	}

	private void setAll(String field, Object value) {
		for (IAdaptableObject o : objects()) {
			FieldInfo fi = o.getFieldInfo(field);
			if (fi != null && !fi.trySet(value))
				throw new IllegalArgumentException("rejected by " + o);
		}
	}

	/** An adapter of the lead's adapter type (so that typed fields stay typed) reading and writing all objects. */
	@SuppressWarnings({ "unchecked", "rawtypes", "serial" })
	private static AbstractAdapter<Object> typed(AbstractAdapter<?> lead, java.util.function.Supplier<Object> get,
			java.util.function.Consumer<Object> set) {
		if (lead instanceof org.corebounce.adapters.BooleanAdapter)
			return (AbstractAdapter) new org.corebounce.adapters.BooleanAdapter() {
				@Override protected Boolean getFromModel() { return (Boolean) get.get(); }
				@Override protected void setModelTo(Boolean v) { set.accept(v); }
			};
		if (lead instanceof org.corebounce.adapters.RGBAdapter)
			return (AbstractAdapter) new org.corebounce.adapters.RGBAdapter() {
				@Override protected org.eclipse.swt.graphics.RGB getFromModel() { return (org.eclipse.swt.graphics.RGB) get.get(); }
				@Override protected void setModelTo(org.eclipse.swt.graphics.RGB v) { set.accept(v); }
			};
		if (lead instanceof org.corebounce.adapters.IntegerAdapter)
			return (AbstractAdapter) new org.corebounce.adapters.IntegerAdapter() {
				@Override protected Integer getFromModel() { return (Integer) get.get(); }
				@Override protected void setModelTo(Integer v) { set.accept(v); }
			};
		if (lead instanceof org.corebounce.adapters.DoubleAdapter)
			return (AbstractAdapter) new org.corebounce.adapters.DoubleAdapter() {
				@Override protected Double getFromModel() { return (Double) get.get(); }
				@Override protected void setModelTo(Double v) { set.accept(v); }
			};
		if (lead instanceof org.corebounce.adapters.StringAdapter)
			return (AbstractAdapter) new org.corebounce.adapters.StringAdapter() {
				@Override protected String getFromModel() { return (String) get.get(); }
				@Override protected void setModelTo(String v) { set.accept(v); }
			};
		return new AbstractAdapter<Object>() {
			@Override protected Object getFromModel() { return get.get(); }
			@Override protected void setModelTo(Object v) { set.accept(v); }
			@Override protected Object convert(Object v) { return v; }
		};
	}

	private List<IAdaptableObject> objects() {
		List<IAdaptableObject> list = new ArrayList<>();
		for (Object o : input.getObjects(null))
			list.add((IAdaptableObject) o);
		return list;
	}

	public Object getLeadObject() {
		return input.getObject();
	}

	@Override
	public FieldInfo[] getFieldInfos() {
		return fields.values().toArray(new FieldInfo[0]);
	}

	@Override
	public FieldInfo getFieldInfo(String field) {
		return fields.get(field);
	}

	public void dispose() {
		disposers.forEach(Runnable::run);
		disposers.clear();
	}
}
