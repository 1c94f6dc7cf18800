// Stand-in for the host's scene model, written from the plug-in's calls: the named fields of a model element.
package com.talmetra.cemodel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;

/** The fields (adapters) of one scene element, by name; update tells their updaters of a change. */
final class Fields {
	private final Map<String, FieldInfo> map = new LinkedHashMap<>();

	Fields add(Object owner, String name, AbstractAdapter<?> adapter) {
		adapter.domainObject = owner;
		map.put(name, new FieldInfo(name, adapter, null));
		return this;
	}

	Fields add(Object owner, String name, AbstractAdapter<?> adapter, org.corebounce.caf.Flags flags) {
		adapter.domainObject = owner;
		map.put(name, new FieldInfo(name, adapter, flags));
		return this;
	}

	FieldInfo get(String name) {
		return map.get(name);
	}

	FieldInfo[] all() {
		return map.values().toArray(new FieldInfo[0]);
	}

	void update(String name) {
		FieldInfo info = map.get(name);
		if (info != null) {
			info.update();
		}
	}
}
