// Stand-in for the host's layer-function language, written from the plug-in's calls.
package com.talmetra.lang.cga;

import org.corebounce.io.XFile;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

/** A function file with its text as a document. */
public final class CGAFunctionEnvironment {
	private final XFile file;
	private final IDocument document;

	public CGAFunctionEnvironment(XFile file) {
		if (file == null)
			throw new IllegalArgumentException("no function file");
		this.file = file;
		String text = "";
		try {
			if (file.isFile())
				text = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		this.document = new Document(text);
	}

	public XFile getFile() { return file; }

	public IDocument getDocument() { return document; }

	private static final java.util.regex.Pattern STYLE = java.util.regex.Pattern.compile("^style\\s+(\\w+)");
	private static final java.util.regex.Pattern RULE = java.util.regex.Pattern.compile("^(\\w+)\\s*(?:\\(([^)]*)\\))?\\s*-->");

	/**
	 * The styles of the file in order ("Default" first) with the rules defined in each: a rule starts at its name at a
	 * line's start and runs to the end of the last line before the next declaration.
	 */
	public java.util.List<com.esri.lang.cga.ast.Style> getStyles() {
		java.util.Map<String, com.esri.lang.cga.ast.Style> styles = new java.util.LinkedHashMap<>();
		com.esri.lang.cga.ast.Style style = styles.computeIfAbsent("Default", k -> new com.esri.lang.cga.ast.Style());
		com.esri.lang.cga.ast.Style ruleStyle = null;
		String rule = null;
		int params = 0, start = 0, end = 0, offset = 0;
		for (String line : (document.get() + "\nEOF").split("\n", -1)) {
			if (!line.isEmpty() && !Character.isWhitespace(line.charAt(0))) {
				if (rule != null)
					ruleStyle.getDefinitions().add(new com.esri.lang.cga.ast.Definition(rule, params, region(start, end - start)));
				rule = null;
				java.util.regex.Matcher m = STYLE.matcher(line), r = RULE.matcher(line);
				if (m.find()) {
					style = styles.computeIfAbsent(m.group(1), k -> new com.esri.lang.cga.ast.Style());
				} else if (r.find()) {
					rule = r.group(1);
					params = r.group(2) == null || r.group(2).isBlank() ? 0 : r.group(2).split(",").length;
					start = offset;
					ruleStyle = style;
				}
			}
			if (rule != null && !line.isBlank())
				end = offset + line.stripTrailing().length();
			offset += line.length() + 1;
		}
		return new java.util.ArrayList<>(styles.values());
	}

	private org.corebounce.util.IRegionXFile region(int start, int length) {
		return new org.corebounce.util.IRegionXFile() {
			@Override public java.io.File getFile() { return file; }
			@Override public int getStart() { return start; }
			@Override public int getLength() { return length; }
		};
	}
}
