// Stand-in for the host's script type registry, written from the plug-in's calls: the script methods (@ScriptMethod,
// public static) of the classes contributed to the extension point "org.corebounce.script.scriptInterfaces"
// (elements <scriptInterface class>), called by their script names; and the project scripts run in.
package org.corebounce.script;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

public final class ScriptTypesRegistry {
	public static final String EXTENSION_POINT = "org.corebounce.script.scriptInterfaces";

	private static IProject currentProject;
	private static Map<String, Method> methods;

	private ScriptTypesRegistry() {}

	/** The project the running script resolves relative paths in, or null. */
	public static IProject getCurrentProject() {
		return currentProject;
	}

	public static void setCurrentProject(IProject project) {
		currentProject = project;
	}

	/** The script method of the name, or null. */
	public static synchronized Method getMethod(String name) {
		if (methods == null) {
			methods = new LinkedHashMap<>();
			IExtensionRegistry registry = RegistryFactory.getRegistry();
			if (registry != null)
				for (IConfigurationElement e : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
					try {
						register(e.createExecutableExtension("class").getClass());
					} catch (CoreException ex) {
						org.eclipse.core.runtime.Platform.getLog(ScriptTypesRegistry.class).log(ex.getStatus());
					}
				}
		}
		return methods.get(name);
	}

	private static void register(Class<?> type) {
		for (Method m : type.getMethods()) {
			ScriptMethod sm = m.getAnnotation(ScriptMethod.class);
			if (sm != null && Modifier.isStatic(m.getModifiers()))
				methods.put(sm.name().isEmpty() ? m.getName() : sm.name(), m);
		}
	}

	/** Calls a script method by its script name; left-out trailing arguments take their declared defaults. */
	public static Object call(String name, Object... args) throws Exception {
		Method m = getMethod(name);
		if (m == null)
			throw new IllegalArgumentException("Unknown script method '" + name + "'.");
		Parameter[] params = m.getParameters();
		if (args.length > params.length)
			throw new IllegalArgumentException("Too many arguments for '" + name + "'.");
		Object[] all = new Object[params.length];
		System.arraycopy(args, 0, all, 0, args.length);
		for (int i = args.length; i < params.length; i++) {
			ScriptArgument a = params[i].getAnnotation(ScriptArgument.class);
			ScriptArgument.Value v = a == null ? ScriptArgument.Value.NONE : a.defaultValue();
			if (v == ScriptArgument.Value.NONE)
				throw new IllegalArgumentException("Missing argument '" + (a == null ? params[i].getName() : a.name()) + "' of '" + name + "'.");
			all[i] = v == ScriptArgument.Value.NULL ? null : Boolean.valueOf(v == ScriptArgument.Value.TRUE);
		}
		try {
			return m.invoke(null, all);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}
}
