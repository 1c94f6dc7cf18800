// Stand-in for the host's 3D tool framework, written from the plug-in's calls: the tools contributed to the extension
// point "org.corebounce.lib3d2.tools" (elements <tool id name class persistent>), one shared instance each.
package org.corebounce.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.corebounce.ui.hid.ITool;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public final class ToolRegistry {
	public static final String EXTENSION_POINT = "org.corebounce.lib3d2.tools";

	private static ToolRegistry instance;

	private final List<ITool> tools = new ArrayList<>();

	public static synchronized ToolRegistry getDefault() {
		if (instance == null) instance = new ToolRegistry();
		return instance;
	}

	private ToolRegistry() {
		IExtensionRegistry registry = RegistryFactory.getRegistry();
		if (registry == null) return;
		for (IConfigurationElement e : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
			try {
				Object tool = e.createExecutableExtension("class");
				if (tool instanceof ITool) tools.add((ITool) tool);
			} catch (CoreException ex) {
				org.eclipse.core.runtime.Platform.getLog(ToolRegistry.class).log(ex.getStatus());
			}
		}
	}

	public List<ITool> getTools() {
		return Collections.unmodifiableList(tools);
	}

	/** The tool with the id, or null. */
	public ITool getTool(String id) {
		for (ITool t : tools)
			if (t.getId().equals(id)) return t;
		return null;
	}

	/** The first tool of the class (or a subclass), or null. */
	public <T extends ITool> T getTool(Class<T> type) {
		for (ITool t : tools)
			if (type.isInstance(t)) return type.cast(t);
		return null;
	}
}
