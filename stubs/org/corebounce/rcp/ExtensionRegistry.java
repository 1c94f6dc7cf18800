// Stand-in for the host framework's extension registry helper, written from the plug-in's calls: the objects
// contributed to an extension point (each element's "class", keyed by its "id"), read from the Eclipse
// extension registry once, plus those put in by code.
package org.corebounce.rcp;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public class ExtensionRegistry<T> {
	private static final Map<String, Map<String, Object>> POINTS = new HashMap<>();

	private final String point;
	private final String pluginId, pointName;

	public ExtensionRegistry(String pluginId, String pointName) {
		this.pluginId = pluginId;
		this.pointName = pointName;
		this.point = pluginId + "." + pointName;
	}

	/** The contributions by id, in contribution order. */
	@SuppressWarnings("unchecked")
	public Map<String, T> getRegistry() {
		return Collections.unmodifiableMap((Map<String, T>) contributions());
	}

	/** Contributes object under id, as an extension would. */
	public void put(String id, T object) {
		contributions().put(id, object);
	}

	private Map<String, Object> contributions() {
		synchronized (POINTS) {
			Map<String, Object> result = POINTS.get(point);
			if (result == null) {
				result = Collections.synchronizedMap(new LinkedHashMap<>());
				POINTS.put(point, result);
				final IExtensionRegistry registry = RegistryFactory.getRegistry();
				if (registry != null) {
					for (IConfigurationElement element : registry.getConfigurationElementsFor(pluginId, pointName)) {
						try {
							final String id = element.getAttribute("id");
							final Object object = element.createExecutableExtension("class");
							result.put(id != null ? id : object.getClass().getName(), object);
						} catch (CoreException e) {
							Log.get(ExtensionRegistry.class).warning("Contribution to " + point + " not created", e);
						}
					}
				}
			}
			return result;
		}
	}
}
