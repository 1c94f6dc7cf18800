// Stand-in for the host's rule language, written from the plug-in's calls.
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGABackendInfo.Type;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One "attr name = expression" line of a function text, with its place in the text and the calls it makes. */
public final class FunctionInstance {
	private static final Pattern ATTR = Pattern.compile("(?m)^[ \\t]*attr[ \\t]+(\\w+)[ \\t]*=[ \\t]*(.*?)[ \\t]*$");
	private static final Pattern NAME = Pattern.compile("[A-Za-z_]\\w*");

	public final Signature definition;
	private final int offset;
	private final int length;
	private final List<Call> calls = new ArrayList<>();

	private FunctionInstance(String name, String expression, Type type, int offset, int length) {
		this.definition = new Signature(name, 0, type);
		this.offset = offset;
		this.length = length;
		collectCalls(expression);
	}

	/** The attributes a function text declares, in text order. */
	public static List<FunctionInstance> parseAll(String text) {
		List<FunctionInstance> rv = new ArrayList<>();
		Matcher m = ATTR.matcher(text);
		while (m.find())
			rv.add(new FunctionInstance(m.group(1), m.group(2), typeOf(m.group(2), rv), m.start(), m.end() - m.start()));
		return rv;
	}

	private static Type typeOf(String expr, List<FunctionInstance> before) {
		String e = expr.trim();
		if (e.startsWith("[") && e.endsWith("]")) {
			Type t = typeOf(e.substring(1, e.length() - 1).split(",")[0], before);
			return t.isArray() || t == Type.UNKNOWN ? t : t.toSimpleType().toArrayType();
		}
		for (FunctionInstance fi : before)
			if (fi.getName().equals(e))
				return fi.definition.getReturnType().toType();
		if (e.startsWith("getBoolArray")) return Type.BOOLA;
		if (e.startsWith("getFloatArray")) return Type.FLOATA;
		if (e.startsWith("getStringArray")) return Type.STRA;
		if (e.startsWith("\"") || e.startsWith("str(") || e.startsWith("getString")) return Type.STR;
		if (e.equals("true") || e.equals("false") || e.startsWith("bool(") || e.startsWith("getBool")) return Type.BOOL;
		return Type.FLOAT;
	}

	/** Every name in the expression outside string literals: with "(...)" a call with its arguments, else one without. */
	private void collectCalls(String e) {
		int i = 0;
		while (i < e.length()) {
			char c = e.charAt(i);
			if (c == '"') {
				int end = e.indexOf('"', i + 1);
				i = end < 0 ? e.length() : end + 1;
				continue;
			}
			Matcher m = NAME.matcher(e).region(i, e.length());
			if (!m.lookingAt() || (i > 0 && Character.isLetterOrDigit(e.charAt(i - 1)))) {
				i++;
				continue;
			}
			String name = m.group();
			int j = m.end();
			while (j < e.length() && e.charAt(j) == ' ')
				j++;
			List<String> args = new ArrayList<>();
			if (j < e.length() && e.charAt(j) == '(') {
				int depth = 0, start = j + 1;
				boolean str = false;
				for (int k = j; k < e.length(); k++) {
					char d = e.charAt(k);
					if (d == '"') str = !str;
					else if (!str && d == '(') depth++;
					else if (!str && d == ')' && --depth == 0) {
						if (k > start || !args.isEmpty()) args.add(e.substring(start, k));
						break;
					} else if (!str && d == ',' && depth == 1) {
						args.add(e.substring(start, k));
						start = k + 1;
					}
				}
			} else if (name.equals("true") || name.equals("false")) {
				i = m.end();
				continue;
			}
			calls.add(new Call(name, args.toArray(new String[0])));
			i = m.end();
		}
	}

	public Signature getSignature() { return definition; }

	public String getName() { return definition.getName(); }

	public boolean isAttribute() { return true; }

	/** Start and length of the whole line in the text it was read from (without the line break). */
	public int getOffset() { return offset; }

	public int getLength() { return length; }

	public List<Call> getAllCalls() { return calls; }

	/** The call of this name with this many arguments; null if the expression makes none. */
	public Call getCall(String name, int paramCount) {
		for (Call c : calls)
			if (c.getSignature().getName().equals(name) && c.getSignature().getParamCount() == paramCount)
				return c;
		return null;
	}
}
