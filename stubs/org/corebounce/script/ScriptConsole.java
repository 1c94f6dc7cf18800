// Stand-in for the host's script console, written from the script methods' declared parameter types: a command of the
// workbench's OSGi console (scope "script", declared in OSGI-INF/scriptConsole.xml) that calls a script method by its
// script name, as a script host would.
package org.corebounce.script;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.talmetra.cga.CGAUtilities;

import org.corebounce.editors.EditorUtilities;
import org.eclipse.core.resources.IResource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class ScriptConsole {
	/**
	 * script:call NAME [ARGS...]: runs the script method on the display thread, in the project of the open scene, and
	 * returns its result (the console prints it; a null result is printed here). Console words become the declared
	 * types: strings, "true" / "false" booleans, lists or double arrays from lists, and where an object is declared,
	 * numbers from numeric words. One method per argument count (script methods take up to four): the console would
	 * spread a list given last over a variable argument list.
	 */
	public Object call(String name) throws Exception {
		return invoke(name);
	}

	public Object call(String name, Object a) throws Exception {
		return invoke(name, a);
	}

	public Object call(String name, Object a, Object b) throws Exception {
		return invoke(name, a, b);
	}

	public Object call(String name, Object a, Object b, Object c) throws Exception {
		return invoke(name, a, b, c);
	}

	public Object call(String name, Object a, Object b, Object c, Object d) throws Exception {
		return invoke(name, a, b, c, d);
	}

	private static Object invoke(String name, Object... args) throws Exception {
		Method m = ScriptTypesRegistry.getMethod(name);
		if (m != null)
			for (int i = 0; i < args.length && i < m.getParameterCount(); i++)
				args[i] = convert(args[i], m.getGenericParameterTypes()[i]);
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		Display.getDefault().syncExec(() -> ScriptControl.runAsScript(() -> {
			IEditorPart editor = CGAUtilities.getActiveCEEditor(true);
			IResource scene = editor == null ? null : EditorUtilities.getResource(editor);
			ScriptTypesRegistry.setCurrentProject(scene == null ? null : scene.getProject());
			try {
				result[0] = ScriptTypesRegistry.call(name, args);
			} catch (Exception e) {
				error[0] = e;
			}
		}));
		if (error[0] != null)
			throw error[0];
		if (m != null && m.getReturnType() != void.class && result[0] == null)
			System.out.println("null");
		return result[0];
	}

	private static Object convert(Object value, Type type) {
		Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
		Class<?> cls = raw instanceof Class<?> ? (Class<?>) raw : Object.class;
		if (value instanceof CharSequence || cls == String.class && (value instanceof Number || value instanceof Boolean))
			value = value.toString();
		if (value instanceof String && (cls == boolean.class || cls == Boolean.class))
			return Boolean.valueOf((String) value);
		if (value instanceof String && cls == Object.class) {
			String s = (String) value;
			if (s.equals("true") || s.equals("false"))
				return Boolean.valueOf(s);
			if (s.matches("-?\\d{1,9}"))
				return Integer.valueOf(s);
			if (s.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
				return Double.valueOf(s);
		}
		if (value instanceof Collection<?> || value instanceof Object[]) {
			List<?> list = value instanceof Collection<?> ? new ArrayList<>((Collection<?>) value) : Arrays.asList((Object[]) value);
			if (cls == double[].class) {
				double[] array = new double[list.size()];
				for (int i = 0; i < array.length; i++)
					array[i] = ((Number) convert(list.get(i), Object.class)).doubleValue();
				return array;
			}
			if (cls == Object.class || cls == List.class || cls == Collection.class) {
				Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
				List<Object> converted = new ArrayList<>();
				for (Object e : list)
					converted.add(convert(e, element));
				return converted;
			}
		}
		return value;
	}
}
