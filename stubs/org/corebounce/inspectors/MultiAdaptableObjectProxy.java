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
			@SuppressWarnings("serial")
			AbstractAdapter<Object> adapter = new AbstractAdapter<Object>() {
				@Override
				protected Object getFromModel() {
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

				@Override
				protected void setModelTo(Object value) {
					for (IAdaptableObject o : objects()) {
						FieldInfo fi = o.getFieldInfo(field);
						if (fi != null && !fi.trySet(value))
							throw new IllegalArgumentException("rejected by " + o);
					}
				}

				@Override
				protected Object convert(Object value) {
					return value;
				}

				@Override
				public String toText() {
					Object v = get();
					return v == null ? "" : info.getAdapter() == null ? v.toString() : String.valueOf(v);
				}
			};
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
