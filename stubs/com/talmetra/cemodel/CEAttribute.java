// Stand-in for the host's scene model, written from the plug-in's calls.
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attribute functions of a layer, by name: each gives a value for a point of the x-z plane (in the stand-in a
 * value set for the whole layer).
 */
public class CEAttribute implements com.talmetra.lang.cga.CGAGlobalBuildState.ICompilerListener {
	/** The look-up table of the attribute functions made for layers (cleared when a scene's UI goes). */
	public static final Map<CELayer, CEAttribute> wrapper = new java.util.WeakHashMap<>();

	private final CELayer layer;
	private final Map<String, Object> attributes = new LinkedHashMap<>();

	public CEAttribute(CELayer layer) {
		this.layer = layer;
	}

	private final Map<String, org.corebounce.caf.FieldInfo> fields = new LinkedHashMap<>();
	private java.util.List<com.esri.lang.cga.ast.FunctionInstance> functions;
	private String text;

	/** The attribute functions the function file declares (read from the file the first time). */
	public java.util.List<com.esri.lang.cga.ast.FunctionInstance> getAttributes() {
		if (functions == null) {
			org.corebounce.io.XFile file = getFunctionFile();
			compiled(file, file == null ? "" : new com.talmetra.lang.cga.CGAFunctionEnvironment(file).getDocument().get());
		}
		return functions;
	}

	/** The names of the attributes of this type. */
	public java.util.List<String> getAttributeNames(CGABackendInfo.Type type) {
		java.util.List<String> rv = new java.util.ArrayList<>();
		for (com.esri.lang.cga.ast.FunctionInstance fi : getAttributes())
			if (fi.getSignature().getReturnType().toType() == type)
				rv.add(fi.getName());
		return rv;
	}

	/** A field of the attribute layer (e.g. "Pixmap File" of a layer read from an image); null if it has none. */
	public org.corebounce.caf.FieldInfo getFieldInfo(String field) {
		return fields.get(field);
	}

	/** Makes the change to the function text and writes it to the function file. */
	public void applyChange(com.talmetra.text.cga.CGAChangeCollection change) {
		getAttributes();
		String changed = change.applyTo(text);
		org.corebounce.io.XFile file = getFunctionFile();
		if (file != null) {
			try {
				file.getParentFile().mkdirs();
				java.nio.file.Files.write(file.toPath(), changed.getBytes(java.nio.charset.StandardCharsets.UTF_8));
				org.eclipse.core.resources.IResource r = org.corebounce.io.XFile.getIResource(file);
				if (r != null)
					r.refreshLocal(0, null);
			} catch (java.io.IOException | org.eclipse.core.runtime.CoreException e) {
				throw new IllegalStateException(e);
			}
		}
		compiled(file, changed);
	}

	public boolean hasAttribute(CGABackendInfo.Type type, String name) {
		Object v = attributes.get(name);
		return type == CGABackendInfo.Type.FLOAT ? v instanceof Number
				: type == CGABackendInfo.Type.BOOL ? v instanceof Boolean : type == CGABackendInfo.Type.STR && v instanceof String;
	}

	/** The value of the attribute (a number, boolean or text) over the whole plane; null when the layer has none such. */
	public Object getAttribute(String name) {
		getAttributes();
		return attributes.get(name);
	}

	/** Moves the point (x, z) into the extent the functions are defined on: the stand-in's cover the whole plane. */
	public void clampXZ(float[] xz) {
	}

	/** The value of the float attribute at (x, z); null when the layer has no such attribute. */
	public Double getFloatAttribute(String name, CEAttributeLayer<?> layer, float x, float z) {
		Object v = attributes.get(name);
		return v instanceof Number ? ((Number) v).doubleValue() : null;
	}

	/**
	 * The text file the layer's attribute functions are written in ("attr name = value" lines): in the data folder
	 * of the current project, named after the layer's id; null without a current project.
	 */
	public org.corebounce.io.XFile getFunctionFile() {
		org.eclipse.core.resources.IProject project = com.talmetra.cityengine.version.CEFolder.getCurrentProject();
		if (project == null || project.getLocation() == null)
			return null;
		org.eclipse.core.resources.IFolder data = com.talmetra.cityengine.version.CEFolder.DATA.getFolder(project, true);
		return new org.corebounce.io.XFile(data.getLocation().append(layer.getUUID() + ".attr").toOSString());
	}

	private static final java.util.regex.Pattern ATTR = java.util.regex.Pattern.compile("^\\s*attr\\s+(\\w+)\\s*=\\s*(.+?)\\s*$");

	/** The functions' text was written: the attributes are the ones it declares now. */
	@Override
	public void compiled(java.io.File file, String text) {
		this.text = text;
		functions = com.esri.lang.cga.ast.FunctionInstance.parseAll(text);
		attributes.clear();
		Map<String, String> named = new LinkedHashMap<>();
		for (String line : text.split("\\R")) {
			java.util.regex.Matcher m = ATTR.matcher(line);
			if (!m.find())
				continue;
			String v = m.group(2);
			if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
				attributes.put(m.group(1), v.substring(1, v.length() - 1));
			else if (v.equals("true") || v.equals("false"))
				attributes.put(m.group(1), Boolean.valueOf(v));
			else {
				try {
					attributes.put(m.group(1), Double.valueOf(v));
				} catch (NumberFormatException e) {
					named.put(m.group(1), v); // e.g. another attribute's name (connected to it): takes its value below
				}
			}
		}
		named.forEach((name, other) -> {
			if (attributes.containsKey(other))
				attributes.put(name, attributes.get(other));
		});
	}
}
